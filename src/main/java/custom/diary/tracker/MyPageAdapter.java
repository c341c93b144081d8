/*
 * Feeds a ViewPager with tutorial pages. Each page inflates tutorial_fragment, puts the image for
 * its position into the first child of the layout's first LinearLayout and a description into the
 * second child. The page count is fixed from the image list at construction. Descriptions may be
 * fewer than images; later pages reuse the last description.
 */
package custom.diary.tracker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyPageAdapter extends PagerAdapter {

	Context mContext;
	ArrayList<Integer> imagesID;
    ArrayList<Spannable> descriptions;
	int resId=0;
	int size=0;

	public MyPageAdapter(Context mContext, ArrayList<Integer> imagesID, ArrayList<Spannable> descriptions) {
		this.mContext = mContext;
        this.imagesID = imagesID;
        this.descriptions = descriptions;
        // Taken once here, so later changes to imagesID do not change getCount.
        size = imagesID.size();

	}
 
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			resId = R.layout.tutorial_fragment;
			ViewGroup layout = (ViewGroup)inflater.inflate(resId, container, false);
			container.addView(layout);
            ((ImageView) ((LinearLayout) layout.getChildAt(0)).getChildAt(0)).setImageResource(imagesID.get(position));

            //text description
            if(position<descriptions.size()) {
                ((TextView) ((LinearLayout) layout.getChildAt(0)).getChildAt(1)).setText(descriptions.get(position));
            }
            else
                ((TextView) ((LinearLayout) layout.getChildAt(0)).getChildAt(1)).setText(descriptions.get(descriptions.size()-1));

            return layout;
		}
 
		@Override
		public int getCount() {
		    return size;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page's key object is its own inflated layout, so identity comparison is enough.
			return view == obj;
		}
 
		@Override
		public void destroyItem(View container, int position, Object object) {
				(( ViewPager) container).removeView((View) object);
		}
}
