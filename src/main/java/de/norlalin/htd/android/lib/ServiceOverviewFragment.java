/*
 * Shows a fixed service menu of three icon-and-title rows that is rebuilt on every resume.
 * buildItems fills items, and onResume binds them through a SimpleAdapter. onItemClick compares
 * the tapped row's title with the menu_service_nachtfahrplan string. Only that entry does
 * anything: it opens a WebLinkTarget fragment for its fixed URL.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceOverviewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Rows hold an "icon" drawable id and a "title" string; the index equals the list position.
   */
  private ArrayList items = new ArrayList();
  private ListView listView = null;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    Log.i("ServiceOverviewFragment", "onCreateView");

    View view = inflater.inflate(R.layout.frag_list, container, false);
    this.listView = (ListView) view.findViewById(R.id.main_listview);
    // The listener is set when the view is created, while items is first filled in onResume, which
    // runs before any click.
    this.listView.setOnItemClickListener(this);
    return view;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    HashMap map = (HashMap) this.items.get(position);

    Bundle params = new Bundle();
    // Matching uses the displayed text, ignoring case; taps on menu_service_kundencenter or
    // menu_service_vertriebsstellen do nothing.
    if (((String) map.get("title")).equalsIgnoreCase(getText(R.string.menu_service_nachtfahrplan).toString())) {
      this.openLink(getString(R.string.menu_service_nachtfahrplan), "http://www.transit.example/nachtverkehr");
    }
  }

  private void openLink(String title, String url) {
    WebLinkTarget webLink = new WebLinkTarget();
    webLink.setTitle(title);
    webLink.setUrl(url);
    showFragment(webLink);
  }

  private void buildItems() {
    items = new ArrayList();

    // Each pair is a drawable id and a string id, listed in display order.
    int[][] itemList = new int[][]{
      {R.drawable.icm_doc, R.string.menu_service_nachtfahrplan},
      {R.drawable.icm_servicepoint, R.string.menu_service_kundencenter},
      {R.drawable.icm_servicepoint, R.string.menu_service_vertriebsstellen}};

    for (int i = 0; i < itemList.length; i++) {
      HashMap obj = new HashMap();
      // The icon is stored as an Integer resource id, which SimpleAdapter binds to the img_user
      // ImageView as its image resource.
      obj.put("icon", itemList[i][0]); //icon
      obj.put("title", getText(itemList[i][1]).toString()); //title
      items.add(obj);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getHtdActivity().refreshNavigation();
    Log.i("ServiceOverviewFragment", "onResume()");
    // Rebuilt on every resume, so the titles are read again from resources each time.
    this.buildItems();
    final SimpleAdapter adapter = new SimpleAdapter(
            getActivity(),
            this.items,
            R.layout.menu_row,
            new String[]{"title", "icon"},
            new int[]{R.id.txt_title, R.id.img_user});
    this.listView.setAdapter(adapter);

    updateTitle(getString(R.string.menu_service_title));

  }

  @Override
  protected String getScreenName() {
    return "ServiceOverviewFragment";
  }
}
