/*
 * Replacement for the support library's v13 FragmentStatePagerAdapter (no version of support-v13
 * is served): pages are android.app fragments, added to the ViewPager's container when shown and
 * removed when the pager lets go of them.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter
{
	private final FragmentManager _fragmentManager;
	private FragmentTransaction _transaction = null;
	private Fragment _primaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm)
	{
		_fragmentManager = fm;
	}

	/** The fragment shown at the given position. */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container)
	{
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Fragment fragment = getItem(position);
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		if (_transaction == null)
			_transaction = _fragmentManager.beginTransaction();
		_transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (_transaction == null)
			_transaction = _fragmentManager.beginTransaction();
		// The fragment's state is dropped here, unlike the support library's adapter, which saves
		// it by position and gives it back to the fragment made again there, and which reuses a
		// fragment it still holds in instantiateItem.
		_transaction.remove((Fragment) object);
		if (object == _primaryItem)
			_primaryItem = null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Fragment fragment = (Fragment) object;
		if (fragment != _primaryItem)
		{
			if (_primaryItem != null)
			{
				_primaryItem.setMenuVisibility(false);
				_primaryItem.setUserVisibleHint(false);
			}
			if (fragment != null)
			{
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			_primaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (_transaction != null)
		{
			_transaction.commitNowAllowingStateLoss();
			_transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}
}
