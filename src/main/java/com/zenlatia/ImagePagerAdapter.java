/*
 * Supplies four carousel pages, each a view inflated once per position with text, title, an
 * optional icon and a phone or tablet image. Created views are kept in instantiatedItems and
 * destroyItem does nothing, so each page is added to the pager once and then reused.
 */
package com.zenlatia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.activity.MainActivity;

import java.util.HashMap;

public class ImagePagerAdapter extends PagerAdapter
{
	private int[] mImages = new int[] {
			R.drawable.carrousel_1,
			R.drawable.carrousel_2,
			R.drawable.carrousel_3,
			R.drawable.carrousel_4
	};

	private int[] mImagesTablet = new int[] {
			R.drawable.carrousel_tablette_1,
			R.drawable.carrousel_tablette_2,
			R.drawable.carrousel_tablette_3,
			R.drawable.carrousel_tablette_4
	};

	HashMap<Integer,Object> instantiatedItems=new HashMap<Integer,Object>();

	private String[] mTexts;
	private String[] mTitles;
	private String[] mIcons;
	/**
	 * Static, so building another adapter replaces the context used by every instance.
	 */
	public static Context ctx;

	@Override
	public int getCount() {
		// The page count comes from the image array, so the three string arrays need at least four
		// entries.
		return mImages.length;
	}
	
	public  ImagePagerAdapter(Context ctx)
	{
		mTexts = ctx.getResources().getStringArray(R.array.caroussel_texts);
		mTitles = ctx.getResources().getStringArray(R.array.caroussel_titles);
		mIcons = ctx.getResources().getStringArray(R.array.caroussel_icons);
		ImagePagerAdapter.ctx = ctx;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object object;

		//if the item for this page has already been created, return the one that was already created.
		if(instantiatedItems.containsKey(Integer.valueOf(position)))
		{
			object=instantiatedItems.get(Integer.valueOf(position));
		}

		//else create the item
		else
		{

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // The layout choice reads Utils.isTablet, while the image below calls
		    // Utils.isTablet(MainActivity.act); these are separate checks.
		    View view = inflater.inflate(Utils.isTablet ? R.layout.caroussel_home_tablet : R.layout.caroussel_home, null);
		    object=view;
		    TextView txt	= (TextView) view.findViewById(R.id.text_slider);
		    TextView txt_title	= (TextView) view.findViewById(R.id.title_slider);
		    TextView icon	= (TextView) view.findViewById(R.id.icon_slider);
		    ImageView img	= (ImageView) view.findViewById(R.id.image_slider);
		    
		    txt.setText(mTexts[position]);

			// For one app_code value, both text views get a font loaded from assets.
			if(ctx.getString(R.string.app_code).equals("bestwestern"))
			{
		      	Typeface type = Typeface.createFromAsset(ctx.getAssets(),"fonts/gotham.ttf"); 
		      	txt.setTypeface(type);
		    	txt_title.setTypeface(type);
			}
			
			txt_title.setText(mTitles[position]);
			img.setImageDrawable(ctx.getResources().getDrawable(Utils.isTablet(MainActivity.act) ? mImagesTablet[position]:mImages[position]));
			// The icon view may be missing from the inflated layout; in that case mIcons is not
			// used.
			if(icon != null)
			{
				icon.setText(mIcons[position]);
			}
		    ((ViewPager) container).addView(view, 0);
		    instantiatedItems.put(Integer.valueOf(position), object);
		}
	    return object;
	}
	
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{	
	}
}
