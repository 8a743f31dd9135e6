// Stand-in for the pre-AndroidX support ViewPager (com.android.support:viewpager:28.0.0), of which
// view-pager-transforms 2.0.24 uses only the PageTransformer interface; the app pages with
// androidx's ViewPager and hands each transformer on to it.
package android.support.v4.view;

import android.view.View;

public class ViewPager {
    public interface PageTransformer {
        void transformPage(View page, float position);
    }
}
