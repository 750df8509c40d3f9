/*
 * Runs a filter change once typing has paused. Queries longer than two characters start a remote
 * name search. Shorter ones, after such a search, restore the locally filtered list.
 */
package de.norlalin.htd.android.lib;

class DelayedSearchTask implements Runnable
{
    final RegionSelectFragment fragment;
	final String query;

	DelayedSearchTask(RegionSelectFragment fragment, String _filter)
	{
		this.fragment = fragment;
		this.query = _filter;
	}

	@Override
	public void run() 
	{
		if(this.query.length() > 2)
		{
            fragment.loadRegions(this.query);
		}
		else if(this.query.length() < 3 && this.fragment.loadingRegions)
		{
            fragment.filterList(this.query);
			this.fragment.loadingRegions = false;
		}
	}
}
