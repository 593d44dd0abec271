package motivation.reflectly.real4dwallpaper.http;

import java.util.List;

/**
 * One page of a list, as the server sends it inside Data.data:
 * {"list":[...],"totalCount":n,"pageNo":n,"pageSize":n}. Also built locally from the database
 * (WallpaperDataManager.loadThemeInfo).
 */
public class ListData<T> {

    private List<T> list;
    private int totalCount;
    private int pageNo;
    private int pageSize;

    public void setList(List<T> list) {
        this.list = list;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
