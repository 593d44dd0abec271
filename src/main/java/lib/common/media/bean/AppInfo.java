package lib.common.media.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An installed app chosen for the "apps on desktop" scenes: its label, package and the PNG of its
 * icon (spriteFile) that the scene shows. toJson writes the keys SelectAppsDialog reads back.
 * Two AppInfo are equal when they name the same package, so a stored selection matches the
 * freshly listed app whatever its label or icon file.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private String spriteFile;

    public AppInfo(String name, String packageName, String spriteFile) {
        this.name = name;
        this.packageName = packageName;
        this.spriteFile = spriteFile;
    }

    public String getName() {
        return name;
    }

    public String getSpriteFile() {
        return spriteFile;
    }

    public void setSpriteFile(String spriteFile) {
        this.spriteFile = spriteFile;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("packageName", packageName);
            json.put("spriteFile", spriteFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppInfo)) {
            return false;
        }
        return TextUtils.equals(packageName, ((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
