/*
 * Models one wallpaper entry and manages the files behind it. Instances come from JSON or a
 * Parcel, and go back out as JSON or a Parcel. The resource mode and price fields are mapped to
 * analytics names, localized labels and icon resources. Every constructor resets two static
 * directories shared by all instances, one under the app files dir and one under the cache dir,
 * and creates them. A per-wallpaper subfolder named by resourceId lives under each. download()
 * checks the disk, fetches into a ".temp" file, copies it to its final path, and then
 * handlerFile() either finishes at once or unzips on a worker thread. The isDownloading flag and
 * the single downloadListener field carry state across those steps.
 */
package motivation.reflectly.real4dwallpaper.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.zip.ZipUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper implements Parcelable {

    /**
     * Resource mode codes stored in resourceMode. The mapping methods below send any other value
     * to their final fallback branch: static, "a_4K" or icon 0.
     */
    public static int RESOURCE_MODE_STATIC = 0;
    public static int RESOURCE_MODE_NORMAL_3D = 1;
    public static int RESOURCE_MODE_PARALLAX_3D = 2;
    public static int RESOURCE_MODE_VIDEO = 4;
    public static int RESOURCE_MODE_DYNAMIC = 5;
    public static int RESOURCE_MODE_CANVAS = 6;

    /**
     * Static, so all instances share it. Each constructor reassigns it to filesDir +
     * "/wallpapers". getBaseDir() appends the resourceId, and unzipped or final files land there.
     */
    public static String resource_dir;
    /**
     * Also shared and reset by each constructor. It holds per-wallpaper download targets such as
     * resource.zip and their ".temp" files.
     */
    public static String resource_cache_dir;
    /**
     * Last percentage passed to onProgress. It is written on the download callback thread before
     * the listener is notified on the main thread.
     */
    public int downloadProgress;
    // wallpaper id
    private String resourceId;
    /**
     * One of the RESOURCE_MODE_* codes. It picks the on-disk file name, the download check and
     * every label or icon mapping.
     */
    private int resourceMode;
    private String resourceName;
    private String downloadUrl;
    private String thumbnail;
    private String name;
    private int isVip;
    /**
     * Read through getDiamondCount(). The price methods treat 0 as free, -1 as ad-unlocked and a
     * positive value as a diamond count.
     */
    private int unlockToken;
    private int categoryId;
    private String keywords;
    /**
     * Set from isVip by fromJson and parceled. getIsVipBol() still recomputes from isVip rather
     * than returning this field.
     */
    private boolean isVipBol;
    /**
     * When non-empty, download() sends a fixed header set. For every mode but static, it also
     * switches the URL to animationUrl.
     */
    private String specialId;
    private String animationUrl;
    private long updateTime;
    private boolean isLike;
    /**
     * Written by setDownloaded and parceled. isDownloaded() does not read it and checks the files
     * on disk instead.
     */
    private boolean downloaded;
    private boolean isUnlocked;
    /**
     * Set just before a request starts and cleared on error or once handlerFile completes. While
     * true, download() only swaps the listener and returns.
     */
    public boolean isDownloading;
    /**
     * The single listener for this wallpaper. Callbacks read it when they run, so a later
     * download() call redirects an in-flight download's events to the new listener.
     */
    public DownloadListener downloadListener;
    public boolean showCategory;
    public boolean showAdjust;
    private int hot;

    private String extra;

    /**
     * Only getEventType reads it: -2 gives "Rec" and -1 gives "Hot", and these take precedence
     * over the mode.
     */
    public int from;

    /**
     * Filled lazily by init4dFile. While it is null or has at most one entry, every access rescans
     * the base directory.
     */
    private List<Layer> parallaxLayers;

    /**
     * Set by the layer scan. It is 2 when any "layer…" file is seen, 1 when a named mask file is
     * found, and 0 otherwise.
     */
    private int parallaxSource;

    /**
     * Needs Real4dApplication.current() to be ready, because both shared directory paths are
     * rebuilt from its files and cache dirs on every construction.
     */
    public Wallpaper() {
        resource_dir = Real4dApplication.current().getFilesDir().getAbsolutePath() + "/" + "wallpapers";
        File f = new File(resource_dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        resource_cache_dir = Real4dApplication.current().getCacheDir().getAbsolutePath() + "/" + "wallpapers";
        f = new File(resource_cache_dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        resourceMode = RESOURCE_MODE_STATIC;
        parallaxSource = 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. updateTime, hot, from and
     * the parallax state are not in the parcel, so they come back as 0, false or null.
     */
    protected Wallpaper(Parcel in) {
        resource_dir = Real4dApplication.current().getFilesDir().getAbsolutePath() + "/" + "wallpapers";
        File f = new File(resource_dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        resource_cache_dir = Real4dApplication.current().getCacheDir().getAbsolutePath() + "/" + "wallpapers";
        f = new File(resource_cache_dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        resourceMode = RESOURCE_MODE_STATIC;
        parallaxSource = 0;
        resourceId = in.readString();
        resourceMode = in.readInt();
        resourceName = in.readString();
        downloadUrl = in.readString();
        thumbnail = in.readString();
        name = in.readString();
        isVip = in.readInt();
        unlockToken = in.readInt();
        categoryId = in.readInt();
        keywords = in.readString();
        // Booleans travel as single bytes, so any non-zero byte reads as true.
        isVipBol = in.readByte() != 0;
        specialId = in.readString();
        animationUrl = in.readString();
        isLike = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        isUnlocked = in.readByte() != 0;
        extra = in.readString();
    }

    /**
     * If the string is not a JSON array, JSONArray's constructor throws before the loop and the
     * result is an empty list.
     */
    public static List<Wallpaper> fromJsonArr(String arrStr) {
        List<Wallpaper> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(arrStr);
            for (int i = 0; i < arr.length(); i++) {
                list.add(fromJson(arr.optJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any exception inside the loop is caught, so the list returned holds the wallpapers parsed
     * before the failure.
     */
    public static List<Wallpaper> fromJsonArr(JSONArray arr) {
        List<Wallpaper> list = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                list.add(Wallpaper.fromJson(arr.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null both for null input and for text that is not a JSON object.
     */
    public static Wallpaper fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return Wallpaper.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing keys fall back to org.json opt defaults: "" for strings, 0 for numbers, false for
     * booleans. isVipBol is derived from isVip == 1, and the timestamp key is "update_date". from
     * and the parallax fields are not read.
     */
    public static Wallpaper fromJson(JSONObject json) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setResourceId(json.optString("resourceId"));
        wallpaper.setResourceMode(json.optInt("resourceMode"));
        wallpaper.setResourceName(json.optString("resourceName"));
        wallpaper.setName(json.optString("name"));
        wallpaper.setDownloadUrl(json.optString("downloadUrl"));
        wallpaper.setThumbnail(json.optString("thumbnail"));
        wallpaper.setIsVip(json.optInt("isVip"));
        wallpaper.setUnlockToken(json.optInt("unlockToken"));
        wallpaper.setCategoryId(json.optInt("categoryId"));
        wallpaper.setKeywords(json.optString("keywords"));
        wallpaper.setIsVipBol(wallpaper.getIsVip() == 1);
        wallpaper.setSpecialId(json.optString("specialId"));
        wallpaper.setAnimationUrl(json.optString("animationUrl"));
        wallpaper.setUnlocked(json.optBoolean("isUnlocked"));
        wallpaper.setDownloaded(json.optBoolean("downloaded"));
        wallpaper.setLike(json.optBoolean("isLike"));
        wallpaper.setUpdateTime(json.optLong("update_date"));
        wallpaper.setHot(json.optInt("hot"));
        wallpaper.setExtra(json.optString("extra"));
        return wallpaper;
    }

    /**
     * Uses the same keys fromJson reads, so the output parses back. A null field makes org.json
     * drop that key, and fromJson then yields "" for it. isVipBol is written here but ignored when
     * read back.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("resourceId", resourceId);
            json.put("resourceMode", resourceMode);
            json.put("resourceName", resourceName);
            json.put("name", name);
            json.put("downloadUrl", downloadUrl);
            json.put("thumbnail", thumbnail);
            json.put("isVip", isVip);
            json.put("unlockToken", unlockToken);
            json.put("categoryId", categoryId);
            json.put("keywords", keywords);
            json.put("isVipBol", isVipBol);
            json.put("specialId", specialId);
            json.put("animationUrl", animationUrl);
            json.put("isUnlocked", isUnlocked);
            json.put("downloaded", downloaded);
            json.put("isLike", isLike);
            json.put("update_date", updateTime);
            json.put("hot", hot);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Analytics name for the mode. Static and any unrecognized code both return "static".
     */
    public String getResourceModeNameWithEvent() {
        if (getResourceMode() == RESOURCE_MODE_NORMAL_3D) {
            return "normal_3d";
        } else if (getResourceMode() == RESOURCE_MODE_PARALLAX_3D) {
            return "parallax_3d";
        } else if (getResourceMode() == RESOURCE_MODE_DYNAMIC) {
            return "gravity";
        } else if (getResourceMode() == RESOURCE_MODE_CANVAS) {
            return "moving";
        } else if (getResourceMode() == RESOURCE_MODE_VIDEO) {
            return "video";
        }
        return "static";
    }

    /**
     * VIP is checked first, then the diamond count. For example, isVip 1 with 5 diamonds gives
     * "vip", and a count of -2 falls through to "free".
     */
    public String getPriceEventName() {
        if (getIsVipBol()) {
            return "vip";
        }
        if (getDiamondCount() > 0) {
            return "diamond";
        }
        if (getDiamondCount() == -1) {
            return "ad";
        }
        return "free";
    }

    /**
     * Needs a non-null downloadUrl once from is neither -2 nor -1. An "18+" in the URL outranks
     * the mode, and static or unknown modes end in "a_4K".
     */
    public String getEventType() {
        if (from == -2) {
            return "Rec";
        }
        if (from == -1) {
            return "Hot";
        }
        if (getDownloadUrl().contains("18+")) {
            return "a_18";
        }
        if (getResourceMode() == RESOURCE_MODE_NORMAL_3D) {
            return "3D";
        } else if (getResourceMode() == RESOURCE_MODE_PARALLAX_3D) {
            return "4D";
        } else if (getResourceMode() == RESOURCE_MODE_DYNAMIC) {
            return "Gra";
        } else if (getResourceMode() == RESOURCE_MODE_CANVAS) {
            return "Mov";
        } else if (getResourceMode() == RESOURCE_MODE_VIDEO) {
            return "Video";
        }
        return "a_4K";
    }

    /**
     * Dynamic and canvas modes share one label. Static and unknown codes get wp_name_5.
     */
    public String getResourceModeName(Context context) {
        if (getResourceMode() == RESOURCE_MODE_NORMAL_3D) {
            return context.getString(R.string.wp_name_1);
        } else if (getResourceMode() == RESOURCE_MODE_PARALLAX_3D) {
            return context.getString(R.string.wp_name_2);
        } else if (getResourceMode() == RESOURCE_MODE_DYNAMIC || getResourceMode() == RESOURCE_MODE_CANVAS) {
            return context.getString(R.string.wp_name_3);
        } else if (getResourceMode() == RESOURCE_MODE_VIDEO) {
            return context.getString(R.string.wp_name_4);
        }
        return context.getString(R.string.wp_name_5);
    }

    /**
     * Normal 3D and parallax 3D both map to wp_system_name_2. Static and unknown codes use
     * wp_system_name_6.
     */
    public String getSystemComponentName(Context context) {
        if (getResourceMode() == RESOURCE_MODE_NORMAL_3D) {
            return context.getString(R.string.wp_system_name_2);
        } else if (getResourceMode() == RESOURCE_MODE_PARALLAX_3D) {
            return context.getString(R.string.wp_system_name_2);
        } else if (getResourceMode() == RESOURCE_MODE_DYNAMIC) {
            return context.getString(R.string.wp_system_name_4);
        } else if (getResourceMode() == RESOURCE_MODE_CANVAS) {
            return context.getString(R.string.wp_system_name_3);
        } else if (getResourceMode() == RESOURCE_MODE_VIDEO) {
            return context.getString(R.string.wp_system_name_5);
        }
        return context.getString(R.string.wp_system_name_6);
    }

    /**
     * Small-icon shortcut.
     */
    public int getResourceModeIcon() {
        return getResourceModeIcon(false);
    }

    /**
     * Returns 0 for static or unknown modes, and callers can take that as "no flag icon".
     */
    public int getResourceModeIcon(boolean large) {
        if (getResourceMode() == RESOURCE_MODE_NORMAL_3D) {
            return large ? R.drawable.wallpaper_flag_large_3d : R.drawable.wallpaper_flag_3d;
        } else if (getResourceMode() == RESOURCE_MODE_PARALLAX_3D) {
            return large ? R.drawable.wallpaper_flag_large_4d : R.drawable.wallpaper_flag_4d;
        } else if (getResourceMode() == RESOURCE_MODE_DYNAMIC) {
            return large ? R.drawable.wallpaper_flag_large_gravity : R.drawable.wallpaper_flag_gravity;
        } else if (getResourceMode() == RESOURCE_MODE_CANVAS) {
            return large ? R.drawable.wallpaper_flag_large_moving : R.drawable.wallpaper_flag_moving;
        } else if (getResourceMode() == RESOURCE_MODE_VIDEO) {
            return large ? R.drawable.wallpaper_flag_large_video : R.drawable.wallpaper_flag_video;
        }
        return 0;
    }

    /**
     * Checks run in a fixed order: VIP, already unlocked, free (0), ad (-1), then the count. For
     * example, 5 gives "x5" and -2 gives "x-2".
     */
    public String getUnlockDesc(Context context) {
        if (getIsVipBol()) {
            return "VIP";
        } else if (isUnlocked()) {
            return context.getString(R.string.preview_string_23);
        } else if (getDiamondCount() == 0) {
            return context.getString(R.string.preview_string_41);
        } else if (getDiamondCount() == -1) {
            return context.getString(R.string.preview_string_42);
        } else {
            return "x" + getDiamondCount();
        }
    }

    /**
     * Same order as getUnlockDesc. Unlocked and free wallpapers return 0, meaning no icon.
     */
    public int getUnlockIcon(Context context) {
        if (getIsVipBol()) {
            return R.drawable.preview_flag_vip;
        } else if (isUnlocked()) {
            return 0;
        } else if (getDiamondCount() == 0) {
            return 0;
        } else if (getDiamondCount() == -1) {
            return R.drawable.preview_unlock_ad;
        } else {
            return R.drawable.icon_diamond;
        }
    }

    /**
     * For example, resourceId "abc" gives "<filesDir>/wallpapers/abc". Each mode's final files are
     * resolved inside this folder.
     */
    public String getBaseDir() {
        return resource_dir + "/" + resourceId;
    }

    /**
     * Folder under the cache dir where the zip package and its ".temp" download file are written.
     */
    public String getCacheDir() {
        return resource_cache_dir + "/" + resourceId;
    }

    /**
     * Checks the disk, not the downloaded field. 3D modes need more than one scanned layer, and
     * this call triggers the layer scan. Static, video and dynamic look for their single expected
     * file. Canvas always counts as downloaded and writes that to the database on each call.
     * Unknown modes return false.
     */
    public boolean isDownloaded() {
        if (resourceMode == RESOURCE_MODE_NORMAL_3D || resourceMode == RESOURCE_MODE_PARALLAX_3D) {
            List<Layer> layers = getParallaxLayers();
            if (layers != null && layers.size() > 1) {
                return true;
            }
        } else if (resourceMode == RESOURCE_MODE_STATIC) {
            if (FileUtil.isExists(getImagePath())) {
                return true;
            }
        } else if (resourceMode == RESOURCE_MODE_VIDEO) {
            if (FileUtil.isExists(getVideoPath())) {
                return true;
            }
        } else if (resourceMode == RESOURCE_MODE_DYNAMIC) {
            if (FileUtil.isExists(getScenePath())) {
                return true;
            }
        } else if (resourceMode == RESOURCE_MODE_CANVAS) {
            WallpaperDataManager.updateWallpaperDownloaded(this);
            return true;
        }
        return false;
    }

    /**
     * Builds the layer list from file names in the base folder. back, middle and front names, or
     * the bare names 0, 1 and 2, become layers 0, 1 and 2; the *_mask, *Msk and *_msk variants set
     * the mask instead. Newer "layer_…" files carry their own index and offsets. It is skipped
     * once more than one layer is cached.
     */
    private void init4dFile() {
        if (parallaxLayers == null || parallaxLayers.size() <= 1) {
            List<Layer> layers = new ArrayList<>();
            File dirFile = new File(getBaseDir());
            // set once a mask file of the back/middle/front layers is found
            boolean isNeedCreate = false;
            // A missing folder gives null here, and the method then returns without touching
            // parallaxLayers or parallaxSource.
            File[] files = dirFile.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                String fullName = file.getName();
                // Name before the last dot. For example, "1.png" gives "1", which matches the
                // numeric layer names below.
                String fileNameNoType = fullName.substring(0, fullName.lastIndexOf("."));
                // The mask tests must come before the plain "back" test, because "back_mask.png"
                // also contains "back" and would otherwise be taken as the image.
                if (fullName.contains("back_mask") || fullName.contains("backMsk") || fullName.contains("back_msk")) {
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 0);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 0;
                        layers.add(layer);
                    }
                    layer.maskPath = key;
                    layer.maskPowerX = 1.0F;
                    layer.maskPowerY = 1.0F;
                    isNeedCreate = true;
                } else if (fullName.contains("back") || TextUtils.equals(fileNameNoType, "0")) {
                    //背景
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 0);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 0;
                        layers.add(layer);
                    }
                    layer.imagePath = key;
                    // Background images get power 1, while the middle and front images below get
                    // 0. Masks from named files always get 1.
                    layer.powerX = 1.0F;
                    layer.powerY = 1.0F;
                }
                //中景
                else if (fullName.contains("middle_mask") || fullName.contains("middleMsk") || fullName.contains("middle_msk")) {
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 1);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 1;
                        layers.add(layer);
                    }
                    layer.maskPath = key;
                    layer.maskPowerX = 1.0F;
                    layer.maskPowerY = 1.0F;
                    isNeedCreate = true;
                } else if (fullName.contains("middle") || TextUtils.equals(fileNameNoType, "1")) {
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 1);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 1;
                        layers.add(layer);
                    }
                    layer.imagePath = key;
                    layer.powerX = 0.0F;
                    layer.powerY = 0.0F;
                }
                //前景
                else if (fullName.contains("front_mask") || fullName.contains("frontMsk") || fullName.contains("front_msk")) {
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 2);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 2;
                        layers.add(layer);
                    }
                    layer.maskPath = key;
                    layer.maskPowerX = 1.0F;
                    layer.maskPowerY = 1.0F;
                    isNeedCreate = true;
                } else if (fullName.contains("front") || TextUtils.equals(fileNameNoType, "2")) {
                    String key = file.getAbsolutePath();
                    Layer layer = getLayerWithIndex(layers, 2);
                    if (layer == null) {
                        layer = new Layer();
                        layer.index = 2;
                        layers.add(layer);
                    }
                    layer.imagePath = key;
                    layer.powerX = 0.0F;
                    layer.powerY = 0.0F;
                }
                //新文件类型
                else if (fileNameNoType.startsWith("layer")) {
                    try {
                        // Set before any parsing. A file that later fails to parse is skipped by
                        // the catch, but the source still stays 2.
                        parallaxSource = 2;
                        String key = file.getAbsolutePath();
                        String[] group = fileNameNoType.split("#");
                        float offX = 0;
                        float offY = 0;
                        int index = 0;
                        boolean isMask = false;
                        if (group.length >= 1) {
                            String dataStr = group[0];
                            if (group.length >= 2) {
                                // Drops the x and y letters so only "0.5,-1" is left to split.
                                String offXyStr = group[1].replace("x", "").replace("y", "");
                                String[] offXYGroup = offXyStr.split(",");
                                // If there are fewer than two comma parts, both offsets stay 0.
                                if (offXYGroup.length >= 2) {
                                    offX = Float.parseFloat(offXYGroup[0]);
                                    offY = Float.parseFloat(offXYGroup[1]);
                                }
                            }
                            String idStr = dataStr.split("_")[1];
                            if (idStr.toLowerCase().contains("mask")) {
                                isMask = true;
                                index = Integer.parseInt(idStr.toLowerCase().replace("mask", ""));
                            } else {
                                index = Integer.parseInt(idStr);
                            }
                            Layer layer = getLayerWithIndex(layers, index);
                            if (layer == null) {
                                layer = new Layer();
                                layer.index = index;
                                layers.add(layer);
                            }
                            if (isMask) {
                                layer.maskPath = key;
                                layer.maskPowerX = offX;
                                layer.maskPowerY = offY;
                            } else {
                                layer.imagePath = key;
                                layer.powerX = offX;
                                layer.powerY = offY;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The layer-file format wins. Otherwise the source is 1 when any named mask was found
            // and 0 when only named images were.
            if (parallaxSource != 2) {
                if (isNeedCreate) {
                    parallaxSource = 1;
                } else {
                    parallaxSource = 0;
                }
            }
            // Ascending index, so the list runs from background (0) upward.
            Collections.sort(layers, new Comparator<Layer>() {
                @Override
                public int compare(Layer o1, Layer o2) {
                    return o1.index > o2.index ? 1 : (o1.index < o2.index ? -1 : 0);
                }
            });
            // Stored even when it has zero or one entry. The next getter call will then rescan,
            // which lets files that arrive after unzipping be picked up.
            parallaxLayers = layers;
        }
    }

    /**
     * Linear search by index. Returns null so the caller creates and appends a new layer.
     */
    private Layer getLayerWithIndex(List<Layer> layers, int index) {
        for (Layer l : layers) {
            if (l.index == index) {
                return l;
            }
        }
        return null;
    }

    /**
     * Each call runs the scan first, unless more than one layer is already cached.
     */
    public List<Layer> getParallaxLayers() {
        init4dFile();
        return parallaxLayers;
    }

    /**
     * Runs the scan first, so the source matches the files currently on disk.
     */
    public int getParallaxSource() {
        init4dFile();
        return parallaxSource;
    }

    /**
     * One parallax layer. index sets the stacking order, and powerX/powerY and
     * maskPowerX/maskPowerY hold the values assigned by the scan. Mask powers start at 1 for
     * layers that have no mask file.
     */
    public static class Layer {
        public int index;
        public String imagePath;
        public float powerX;
        public float powerY;
        public String maskPath;
        public float maskPowerX = 1.0F;
        public float maskPowerY = 1.0F;

        @Override
        public String toString() {
            return "Layer{" +
                    "index=" + index +
                    ", imagePath='" + imagePath + '\'' +
                    ", powerX=" + powerX +
                    ", powerY=" + powerY +
                    ", maskPath='" + maskPath + '\'' +
                    ", maskPowerX=" + maskPowerX +
                    ", maskPowerY=" + maskPowerY +
                    '}';
        }
    }

    /**
     * The dynamic-mode file is kept under the name FileUtil.getFileName derives from the download
     * URL, inside the base folder.
     */
    public String getScenePath() {
        return getBaseDir() + String.format(Locale.ENGLISH, "/%s", FileUtil.getFileName(getDownloadUrl()));
    }

    /**
     * Fixed file name for video mode.
     */
    public String getVideoPath() {
        return getBaseDir() + "/video.mp4";
    }

    /**
     * Fixed file name for static mode.
     */
    public String getImagePath() {
        return getBaseDir() + "/image.png";
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Always replaces the listener first, so a repeat call while busy takes over the running
     * download's callbacks. A zip URL targets the cache resource.zip; otherwise the target depends
     * on the mode, and it stays null for 3D or canvas without a zip. If the files are already on
     * disk, onFinish runs right away on the calling thread.
     */
    public void download(final DownloadListener listener) {
        downloadListener = listener;
        if (isDownloading) {
            return;
        }
        String finishPath = null;
        if (getDownloadUrl().endsWith(".zip")) {
            finishPath = getCacheDir() + "/resource.zip";
        } else if (resourceMode == RESOURCE_MODE_STATIC) {
            finishPath = getImagePath();
        } else if (resourceMode == RESOURCE_MODE_VIDEO) {
            finishPath = getVideoPath();
        } else if (resourceMode == RESOURCE_MODE_DYNAMIC) {
            finishPath = getScenePath();
        }
        if (isDownloaded()) {
            if (listener != null) {
                listener.onFinish(finishPath);
            }
            return;
        }
        // Set before the request so concurrent calls return early at the check above.
        isDownloading = true;
        File cacheFile = new File(getCacheDir());
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        // The stored URL is passed through AppImageLoader.getLoadUrl before use, unless specialId
        // replaces it below.
        String url = AppImageLoader.getLoadUrl(getDownloadUrl());
        HashMap<String, String> header = new HashMap<>();
        // Without a specialId, the header map stays empty.
        if (!TextUtils.isEmpty(getSpecialId())) {
            if (resourceMode == RESOURCE_MODE_STATIC) {
                header.put("Accept", "image/*;q=0.8");
                header.put("Accept-Encoding", "gzip, deflate");
                header.put("Accept-Language", "zh-cn");
                header.put("Connection", "close");
                header.put("Host", "wallpapers.claritywallpaper.com");
                header.put("User-Agent", "Clarity/2 CFNetwork/1240.0.4 Darwin/20.5.0");
            } else {
                url = getAnimationUrl();
                header.put("Accept", "*/*");
                header.put("Accept-Encoding", "identity");
                header.put("Accept-Language", "zh-cn");
                header.put("Connection", "close");
                header.put("Host", "wallpapers.claritywallpaper.com");
                header.put("User-Agent", "AppleCoreMedia/1.0.0.18F72 (iPhone; U; CPU OS 14_6 like Mac OS X; zh_cn)");
            }
        }
        downloadFile(url, finishPath, header);
    }

    /**
     * Analytics failures are swallowed so they cannot stop the download. The client writes to
     * finishPath + ".temp", for example ".../abc/resource.zip.temp".
     */
    private void downloadFile(String url, final String finishPath, HashMap<String, String> header) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", getName());
            map.put("type", String.valueOf(getResourceMode()));
            EventSend.event("download_wallpaper", map);
        } catch (Exception e) {
        }
        final String filePath = finishPath + ".temp";
        HttpRequestClient.downloadFile(url, filePath, header, new DownloadListener() {
            // Bound to the main looper, so progress, error and finish callbacks reach the listener
            // on the UI thread. onStart is the exception and is called directly.
            Handler mHandler = new Handler(Looper.getMainLooper());
            long mTime = 0;

            @Override
            public void onStart() {
                mTime = System.currentTimeMillis();
                if (downloadListener != null) {
                    downloadListener.onStart();
                }
            }

            @Override
            public void onProgress(final int p) {
                // Stored at once, but the listener is reached through a posted Runnable that reads
                // downloadListener when it runs.
                downloadProgress = p;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadListener != null) {
                            downloadListener.onProgress(p);
                        }
                    }
                });
            }

            @Override
            public void onFinish(String downloadFinishPath) {
                Logger.d("download finish " + downloadFinishPath);
                FileUtil.copyFile(downloadFinishPath, finishPath);
                FileUtil.deleteFile(new File(filePath));
                EventSend.event("file_download_time_" + ((System.currentTimeMillis() - mTime) / 1000));
                handlerFile(finishPath);
            }

            @Override
            public void onError(final String msg) {
                // Cleared before the error is posted, so the listener can call download() again
                // straight away.
                isDownloading = false;
                if (downloadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadListener.onError(msg);
                        }
                    });
                }
                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", getName());
                    map.put("type", String.valueOf(getResourceMode()));
                    EventSend.event("download_wallpaper_error", map);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * For a non-zip URL, it marks the wallpaper downloaded, posts onFinish, clears the busy flag
     * and updates the database. For a zip, a new thread unpacks into the base folder, using a
     * password ZipUtils derives from the file name of the download URL.
     */
    public void handlerFile(final String finishPath) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        if (!getDownloadUrl().endsWith(".zip")) {
            setDownloaded(true);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (downloadListener != null) {
                        downloadListener.onFinish(finishPath);
                    }
                }
            });
            // Runs before the posted onFinish does, so the listener already sees isDownloading as
            // false.
            isDownloading = false;
            WallpaperDataManager.updateWallpaperDownloaded(this);
            return;
        }
        String filePath = finishPath;
        new Thread() {
            @Override
            public void run() {
                if (ZipUtils.unZipFile(filePath, getBaseDir(), ZipUtils.getPassword(new File(getDownloadUrl()).getName()))) {
                    boolean isFindFile = true;
                    // 3D packages skip this check because the layer scan finds their files later.
                    // Other modes need their expected file among the unzipped entries.
                    if (resourceMode != RESOURCE_MODE_PARALLAX_3D && resourceMode != RESOURCE_MODE_NORMAL_3D) {
                        File dirFile = new File(getBaseDir());
                        File[] files = dirFile.listFiles();
                        if (files != null) {
                            String sceneFile = "";
                            if (resourceMode == RESOURCE_MODE_STATIC) {
                                sceneFile = getImagePath();
                            } else if (resourceMode == RESOURCE_MODE_VIDEO) {
                                sceneFile = getVideoPath();
                            } else if (resourceMode == RESOURCE_MODE_DYNAMIC) {
                                sceneFile = getScenePath();
                            }
                            isFindFile = false;
                            for (int i = 0; i < files.length; i++) {
                                if (TextUtils.equals(files[i].getAbsolutePath(), sceneFile)) {
                                    isFindFile = true;
                                    break;
                                }
                            }
                            // no file with the expected name: use the first unzipped file
                            if (!isFindFile && files.length > 0) {
                                isFindFile = files[0].renameTo(new File(sceneFile));
                            }
                        } else {
                            isFindFile = false;
                        }
                    }
                    // On a failed lookup this records false, and the listener receives onError.
                    setDownloaded(isFindFile);
                    if (downloadListener != null) {
                        final boolean finalIsFindFile = isFindFile;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalIsFindFile) {
                                    downloadListener.onFinish(finishPath);
                                } else {
                                    downloadListener.onError("Not found zip files");
                                }
                            }
                        });
                    }
                } else if (downloadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadListener.onError("un zip fail!");
                        }
                    });
                }
                // Runs on the worker thread whether unzipping worked or not, so a failed unzip
                // also ends the busy state and is written to the database.
                isDownloading = false;
                WallpaperDataManager.updateWallpaperDownloaded(Wallpaper.this);
            }
        }.start();
    }

    /**
     * Returns null for an empty or null extra and for text that is not a JSON object.
     */
    public JSONObject getExtraJsonObject() {
        if (TextUtils.isEmpty(getExtra())) {
            return null;
        }
        try {
            return new JSONObject(getExtra());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null argument clears extra. Otherwise the object is stored as its JSON text.
     */
    public void updateExtra(JSONObject json) {
        if (json == null) {
            extra = null;
        } else {
            extra = json.toString();
        }
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getHot() {
        return hot;
    }

    /**
     * If hot is 0 or below, it shows "1.2 w". From 1 to 9999 it shows the plain number. From 10000
     * up it shows the quotient, a dot, then the remainder when that is under 100, or else the
     * remainder's first two digits. So 12345 gives "1.23 w" and 30050 gives "3.50 w".
     */
    public String getHotString() {
        int i = 0;
        String title = "";
        if (hot < 10000) {
            if (hot <= 0) {
                i = 12000;
                title = (i / 10000) + "." + 2 + " w";
            } else {
                title = hot + "";
            }
        } else {
            i = hot;
            title = (i / 10000) + "." + (i % 10000 < 100 ? (i % 10000) : Integer.parseInt((i % 10000 + "").substring(0, 2))) + " w";
        }
        return title;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Turns hyphens into underscores for event names, so "a-b-c" becomes "a_b_c".
     */
    public String getEventResourceId() {
        return resourceId.replace("-", "_");
    }

    public void setResourceMode(int resourceMode) {
        this.resourceMode = resourceMode;
    }

    public int getResourceMode() {
        return resourceMode;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setUnlockToken(int unlockToken) {
        this.unlockToken = unlockToken;
    }

    /**
     * Returns unlockToken. Zero means free, -1 means ad unlock, and a positive value is a diamond
     * price, as read by the price methods.
     */
    public int getDiamondCount() {
        return unlockToken;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setIsVipBol(boolean isVipBol) {
        this.isVipBol = isVipBol;
    }

    /**
     * Derived from isVip == 1 on each call. The stored isVipBol field is not consulted.
     */
    public boolean getIsVipBol() {
        return isVip == 1;
    }

    public String getSpecialId() {
        return specialId;
    }

    public void setSpecialId(String specialId) {
        this.specialId = specialId;
    }

    public String getAnimationUrl() {
        return animationUrl;
    }

    public void setAnimationUrl(String animationUrl) {
        this.animationUrl = animationUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor. updateTime, hot, from,
     * download progress, the listener and the parallax state are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
        dest.writeInt(resourceMode);
        dest.writeString(resourceName);
        dest.writeString(downloadUrl);
        dest.writeString(thumbnail);
        dest.writeString(name);
        dest.writeInt(isVip);
        dest.writeInt(unlockToken);
        dest.writeInt(categoryId);
        dest.writeString(keywords);
        dest.writeByte((byte) (isVipBol ? 1 : 0));
        dest.writeString(specialId);
        dest.writeString(animationUrl);
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (isUnlocked ? 1 : 0));
        dest.writeString(extra);
    }

    /**
     * Factory Android uses to rebuild instances through the Parcel constructor.
     */
    public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
        @Override
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        @Override
        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };

    /**
     * Returns the JSON text from toJsonObject, so it carries the same keys and omissions.
     */
    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
