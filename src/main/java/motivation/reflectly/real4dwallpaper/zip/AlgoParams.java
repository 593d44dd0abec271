package motivation.reflectly.real4dwallpaper.zip;

/**
 * Parameters of one CRC algorithm in the usual catalogue form: width in bits, polynomial (normal
 * form, without the top bit), initial register value, whether input bytes and the final value are
 * bit-reflected, the value XORed onto the result, and the check value (CRC of "123456789").
 */
public class AlgoParams {
    public String Name;
    public int HashSize;
    public long Poly;
    public long Init;
    public boolean RefIn;
    public boolean RefOut;
    public long XorOut;
    public long Check;

    public AlgoParams(String name, int hashSize, long poly, long init, boolean refIn, boolean refOut, long xorOut, long check) {
        Name = name;
        HashSize = hashSize;
        Poly = poly;
        Init = init;
        RefIn = refIn;
        RefOut = refOut;
        XorOut = xorOut;
        Check = check;
    }
}
