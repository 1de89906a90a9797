/*
 * Runs the first-use welcome carousel: a four-page ViewPager with four dot indicators plus next
 * and back buttons. Each page change highlights the matching dot, sets the next button's label and
 * shows or hides the back button. showSliderNext and showSliderBack take a View, as
 * android:onClick handlers do, and step the pager. On the last page, next opens MainActivity and
 * finishes this activity. The user is marked as no longer first-use as soon as the activity is
 * created.
 */
package com.zenlatia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.ImagePagerAdapter;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;

public class WelcomeSliderActivity extends Activity {

	private ViewPager viewPager;
	private Button next, back;
	private Activity act;
	/**
	 * Both button labels are read once so the page listener can switch the next button's text
	 * without further resource lookups.
	 */
	private String letsGo, nextText;
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(Utils.isTablet(this) ? R.layout.activity_welcome_slider_tablet : R.layout.activity_welcome_slider);
      Crashlytics.getInstance().core.log(Log.DEBUG, "class WelcomeSliderActivity", "First visit : showing carrousel");
      // Clearing the window background leaves only the layout's own background to be drawn.
      getWindow().setBackgroundDrawable(null);
      Utils.blockOrientation(this);
      
      act=this;
      
      viewPager = (ViewPager) findViewById(R.id.view_pager);
      next = (Button) findViewById(R.id.slider_next);
      back = (Button) findViewById(R.id.slider_back);
      final ImageView page1 = (ImageView) findViewById(R.id.page_1);
      final ImageView page2 = (ImageView) findViewById(R.id.page_2);
      final ImageView page3 = (ImageView) findViewById(R.id.page_3);
      final ImageView page4 = (ImageView) findViewById(R.id.page_4);
      
      letsGo = act.getString(R.string.label_letsgo);
      nextText = act.getString(R.string.label_next);
      
      // ViewPager does not call onPageSelected for its initial page, so the first dot is selected
      // here by hand.
      page1.setImageResource(R.drawable.page_indicator_selected);
      
      // A limit of 4 is above the three neighbours that four pages can have, so every page stays
      // created while swiping.
      viewPager.setOffscreenPageLimit(4);
      
      ImagePagerAdapter adapter = new ImagePagerAdapter(getApplicationContext());
      
      // Every app code except glb gets a 30 px gap between pages.
      if (!getString(R.string.app_code).equals("glb")) {
    	  viewPager.setPageMargin(30);
      }
      
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        		page1.setImageResource( (position == 0) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
         		page2.setImageResource( (position == 1) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
           	page3.setImageResource( (position == 2) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
           	page4.setImageResource( (position == 3) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
           	// Page index 3, the last of the four, turns next into the lets-go label. INVISIBLE on
           	// page 0 hides back while keeping its space, so the buttons do not shift.
           	WelcomeSliderActivity.this.next.setText((position == 3) ? letsGo : nextText);
           	WelcomeSliderActivity.this.back.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
      });
      viewPager.setAdapter(adapter);
      
      // First use is cleared when the activity is created, so the carousel counts as seen even if
      // the user leaves before the last page.
      MainApp.getCurrentUser().setFirstUse(false);
  }
	
	public void showSliderNext(View v) {
		int current = viewPager.getCurrentItem();
		// Indices 0 to 3 match the four indicators. Next advances below 3, and at 3 it opens
		// MainActivity and finishes, so back does not return to the carousel.
		if(current < 3) {
			viewPager.setCurrentItem(current + 1);
		} else if(current == 3) {
			Intent home = new Intent(act, MainActivity.class) ;
			act.startActivity(home);
			this.finish();
		}
	}
	public void showSliderBack(View v) {
		int current = viewPager.getCurrentItem();
		// On page 0, back does nothing; the button is also invisible there.
		if(current > 0) {
			viewPager.setCurrentItem(current - 1);
		}
	}
}
