package motivation.reflectly.real4dwallpaper.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages of the app's view pagers. The pager adapters call onWillAppear when a page
 * becomes the selected one (for the first page, when it is first built) and onWillDisappear when
 * it stops being it; mIsAppear says which of the two came last. Subclasses that override them
 * call super.
 */
public class AppBaseFragment extends Fragment {

    protected boolean mIsAppear;

    public void onWillAppear() {
        mIsAppear = true;
    }

    public void onWillDisappear() {
        mIsAppear = false;
    }
}
