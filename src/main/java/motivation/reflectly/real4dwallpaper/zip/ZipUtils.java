/*
 * Wraps zip4j to pack a file, or each direct child of a directory, into a zip and to extract a zip
 * into a folder, both reporting zip4j failures as a false result rather than an exception. A
 * non-empty password turns on AES-256 when packing and is used on extraction only if the archive
 * reports encryption. getPassword turns a file name's 16-bit CRC into a short hex password.
 */
package motivation.reflectly.real4dwallpaper.zip;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtils {

    /**
     * 用文件名的crc16值（取低2字节，转十六进制字符串）生成文件密码
     *
     * @param fileName file name
     */
    public static String getPassword(String fileName) {
        /**
         * Check password
         */
        final AlgoParams crc16 = new AlgoParams("crc-16",
                16,
                0x0811,
                0x0, true, true,
                0x0, 0x0);
        //calculate crc16
        long crc16Check = new CrcCalculator(crc16).Calc(fileName.getBytes());
        // Keeps the low two bytes of the CRC as four uppercase hex digits, e.g. 0x03A7 gives
        // "03A7"; the name's bytes come from the default charset.
        return ByteUtils.b2s(ByteUtils.l2b(crc16Check, 2));
    }

    /**
     * zip File/Directory
     *
     * @param srcFilePath    not include last "/" include Path + filename
     * @param zipPathFileName include zip Path + filename.zip
     * @param password       password
     */
    public static boolean zipFile(String srcFilePath, String zipPathFileName, String password) {
        try {
            File srcFile = new File(srcFilePath);
            ZipFile zipFile = new ZipFile(zipPathFileName);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // A null or empty password leaves the entries unencrypted.
            if (!TextUtils.isEmpty(password)) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zipFile.setPassword(password.toCharArray());
            }
            // A directory is not itself an entry; its children go in, subfolders with their
            // contents. If the path is neither a file nor a listable directory, listFiles returns
            // null and the loop throws NullPointerException, which this catch does not handle.
            File[] listFiles = srcFile.isFile() ? new File[]{srcFile} : srcFile.listFiles();
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    zipFile.addFolder(new File(file.getPath()), parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * unzip File/Directory
     *
     * @param zipPathFileName include zip Path + filename.zip
     * @param unzipFilePath   include unzip Path
     * @param password        zipfile password
     */
    public static boolean unZipFile(String zipPathFileName, String unzipFilePath, String password) {
        try {
            ZipFile zipFile = new ZipFile(zipPathFileName);
            if (!TextUtils.isEmpty(password)) {
                // The password is ignored for an unencrypted archive.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password.toCharArray());
                }
            }
            zipFile.extractAll(unzipFilePath);
            Logger.d("unzip file " + zipPathFileName);
        } catch (ZipException e) {
            e.printStackTrace();
            // On any ZipException, retries once with a fresh ZipFile and no password; the result
            // is false only when that retry fails too, and a successful retry is not logged.
            try {
                ZipFile zipFile = new ZipFile(zipPathFileName);
                zipFile.extractAll(unzipFilePath);
            } catch (ZipException e2) {
                e2.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
