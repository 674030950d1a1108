/*
 * Supplies the two tab fragments of the culinary detail screen, giving each a fresh bundle with
 * the same place and menu ids; position 0 is the food list and 1 the drink list.
 */
package id.miroto.client.pesan_makanan.detail_kuliner;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter
{
	private int mNumOfTabs;
	private String KULINER_ID;
	private String MENU_ID;

	PagerAdapter(FragmentManager fm, int NumOfTabs, Bundle bundle)
	{
		// With this behavior only the visible tab is resumed, so each list's onResume refresh runs
		// when its tab is shown.
		super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.mNumOfTabs = NumOfTabs;

		KULINER_ID = bundle.getString("KULINER_ID");
		MENU_ID = bundle.getString("MENU_ID");
	}

	@Override
	public Fragment getItem(int position)
	{
		Bundle bundle = new Bundle();
		bundle.putString("KULINER_ID", KULINER_ID);
		bundle.putString("MENU_ID", MENU_ID);

		switch (position)
		{
			case 0:
				DetailKulinerMakanan detailKulinerMakanan = new DetailKulinerMakanan();
				detailKulinerMakanan.setArguments(bundle);

				return detailKulinerMakanan;
			case 1:
				DetailKulinerMinuman detailKulinerMinuman = new DetailKulinerMinuman();
				detailKulinerMinuman.setArguments(bundle);

				return detailKulinerMinuman;
			// getItem only builds fragments for positions 0 and 1.
			default:
				return null;
		}
	}

	@Override
	public int getCount()
	{
		return mNumOfTabs;
	}

}
