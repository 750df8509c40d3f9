/*
 * Builds the ticket product menu and routes each tap to the next step of the selection flow.
 * onResume compares the version from DateUtil.getTmVersion, and the stored ACTIVE_TM_VERSION, with
 * the customer profile version. Depending on the result it either builds the list at once through
 * loadMenu or starts a TicketRequest with this fragment as listener; onRefresh also reloads the
 * menu. Taps go through onItemClick to selectItem, which fills AppHelper's shared Selection and
 * shows the next fragment. The entitlement status check and the GIS topseller lookup both wait for
 * server answers, which reach onDataAvailable by process name.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.EntitlementFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.Refreshable;
import de.norlalin.htd.android.lib.config.ConfigReader;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.dbobj.Message2;
import de.norlalin.htd.android.lib.entitlement.EntitlementStatus;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.ProductItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Selection;
import de.norlalin.htd.android.lib.pauswahl.obj.Topseller;
import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.GeoArea;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.ProfileVersionList;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.ServiceTask;
import de.norlalin.htd.android.lib.util.StringUtil;
import de.norlalin.htd.android.lib.util.TicketRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Lists the products from the customer profile, optionally headed by a topseller entry. One
 * product code first needs an entitlement status check. The topseller entry needs the current
 * location and a GIS lookup, whose answer comes back through onDataAvailable.
 */
public class ProductSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                                     DataAvailableListener, Refreshable {
    private ListView listView = null;
    /**
     * Rows of the current list in adapter order. buildItems replaces the list, and click indexes
     * point into it.
     */
    private List productItems = new Vector();
    /**
     * Topsellers from the customer profile. When the GIS answer arrives they are filtered by area
     * and quality.
     */
    private List topsellers = null;
    /**
     * Config switch read in onCreate. The topseller row appears only when it is true and the
     * profile has topsellers.
     */
    private boolean showTopseller = false;
    /**
     * True when row 0 is the topseller entry; selectItem then sends index 0 to the location lookup
     * instead of a product.
     */
    private boolean topsellerAdded = false;

    @Override
    protected String getScreenName() {
        return "ProduktAuswahl";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigReader reader = new ConfigReader(this.getActivity());

        showTopseller = reader.getBoolean("showTopseller");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTitle(getString(R.string.menu_TicketErwerb));

        int[] version = DateUtil.getTmVersion(getActivity());

        // up to TM 5.4 the menu is loaded directly
        boolean versionUpToTM5_4 = (version[0] <= 5 && !(version[0] == 5 && version[1] > 4));
        // Worked cases: major 5 with minor 4 passes; 5.5 fails the second test; 6.0 fails the
        // first; 4.9 passes.
        if (versionUpToTM5_4) {
            loadMenu();
        }
        else {
            SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);

            // Tarif-Upload wird nur ausgeführt, wenn sich die Versionsnummer seit dem letzten Upload geändert hat
            String prevVersion = sharedPreferences.getString("ACTIVE_TM_VERSION", "");
            // ACTIVE_KVP is -1 when no tenant is stored, and that value is passed on to the
            // database calls and the request.
            int currTenantId = sharedPreferences.getInt("ACTIVE_KVP", -1);

            ProfileUtil profil = ProfileUtil.getInstance(getActivity());

            // When no version is stored yet, the current profile version is saved and the menu
            // loads without a request.
            if (prevVersion.equals("")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ACTIVE_TM_VERSION", profil.getVersion());
                editor.commit();

                loadMenu();

            } else {

                // Both versions need at least three dot-separated numeric parts. Otherwise parsing
                // throws, the catch skips the favourites check, and the request below still runs.
                if (profil.getVersion().compareTo(prevVersion) != 0) {
                    try {
                        String[] apt = prevVersion.split("\\.");
                        int lastTarifActiveTaplVersion[] = {Integer.parseInt(apt[0]),
                                                            Integer.parseInt(apt[1]), Integer.parseInt(apt[2])};

                        String[] ccpt = profil.getVersion().split("\\.");
                        int currCustomerProfileTaplVersion[] = {Integer.parseInt(ccpt[0]),
                                                                Integer.parseInt(ccpt[1]), Integer.parseInt(ccpt[2])};

                        // the stored version is newer than the profile version
                        boolean isCache = false;

                        // Only major and minor are compared. Stored 2.3.1 against profile 2.2.0
                        // sets the flag (same major, higher stored minor); 2.3.1 against 3.0.0
                        // leaves it false.
                        if (lastTarifActiveTaplVersion[0] > currCustomerProfileTaplVersion[0])
                            isCache = true;

                        if (!isCache && currCustomerProfileTaplVersion[0] == lastTarifActiveTaplVersion[0] &&
                            lastTarifActiveTaplVersion[1] > currCustomerProfileTaplVersion[1])
                            isCache = true;

                        // A version that went backwards deletes the tenant's favourites and queues
                        // a message telling the user.
                        if (isCache) {
                            DatabaseHelper.getInstance(getActivity()).deleteFavorites(currTenantId);

                            Message2 msg = new Message2(getString(R.string.title_Tarifupdate),
                                                        getString(R.string.msg_del_fav_on_update), false);

                            DatabaseHelper.getInstance(getActivity()).addMessage(msg);

                        }

                    } catch (Exception ex) {
                        //ignore
                    }

                    // Any version change marks the tenant's ticket data as not done and starts a
                    // TicketRequest instead of loading the menu here.
                    DatabaseHelper.getInstance(getActivity()).setTicketDone(currTenantId, false);

                    TicketRequest payload = new TicketRequest(getActivity(), getActivity(), this);

                    payload.execute(currTenantId);

                } else {
                    loadMenu();
                }
            }
        }
    }

    /**
     * Rebuilds productItems, binds them to a new adapter and closes any progress dialog. Called
     * directly from onResume and again from onRefresh.
     */
    private void loadMenu() {
        buildItems();
        ProductAdapter adapter = new ProductAdapter(
                this.getActivity(), productItems, R.layout.menu_row);
        listView.setAdapter(adapter);
        ChoiceDialog.dismissProgress(getActivity());
    }

    /**
     * Rebuilds the list in one of three modes. With a currTicket argument, only items whose slot-2
     * bits overlap the ticket's are kept, and each slot-2 value only once. With neither a ticket
     * nor screen2Items, every ticket type item is used. Otherwise screen2Items lists one-based
     * positions, so {1, 3} picks the first and third item.
     */
    protected void buildItems() {
        Bundle fragArgs = getArguments();
        int[] selItemsIdx = null;
        String ticket = null;

        ProductItem item = null;
        ProfileUtil customerProfileUtil = AppHelper.getUtil(this.getActivity());

        productItems = new Vector();
        // Reset together with the list so the flag never refers to a stale row 0.
        topsellerAdded = false;

        topsellers = customerProfileUtil.getTopsellers();

        // Add the topseller entry
        if ((topsellers != null && topsellers.size() > 0) && showTopseller) {
            // Id -1 and null data mark the synthetic topseller row. It is added to the fresh list
            // first, so it sits at index 0.
            item = new ProductItem(-1, getString(R.string.lbl_Topseller), null, null, 0, 0);

            item.setIcon("ic_eintrag");

            productItems.add(item);
            topsellerAdded = true;
        }

        if (fragArgs != null) {
            selItemsIdx = fragArgs.getIntArray("screen2Items");
            ticket = fragArgs.getString("currTicket");
        }

        List ticketTypeItems;
        ticketTypeItems = customerProfileUtil.getTicketTypeItems();

        // If there is a selected ticket, show only items matching value 2
        // of the ticket, each value 2 only once
        if (ticket != null) {
            Set set = new HashSet();
            Selection curSel = new Selection();

            for (Object ticketTypeItem : ticketTypeItems) {
                item = (ProductItem) ticketTypeItem;

                // The same ticket is parsed into curSel for every item, so each check runs against
                // the ticket's values.
                curSel.parseTicket(ticket);

                boolean gueltig = true;

                // The loop covers slot 2 only. Example: ticket bits 0110 and item bits 0100 give 4
                // > 0, so the item is kept; item bits 1000 give 0, so it is dropped. A later item
                // with the same slot-2 value as a kept one is rejected through the set.
                for (int index1 = 2; index1 < 3; index1++) {
                    gueltig &= ((curSel.values[index1] & item.getData()[index1]) > 0);
                    gueltig &= !(set.contains(item.getData()[2]));
                }

                if (gueltig) {
                    productItems.add(item);
                    set.add(item.getData()[2]);
                }
            }
        } else if (selItemsIdx == null) {
            productItems.addAll(ticketTypeItems);
        } else {
            Object ticketTypeItem;

            for (int idx = 0; idx < selItemsIdx.length; idx++) {
                // One is subtracted because screen2Items are one-based; an entry of 0 or beyond
                // the list size throws.
                ticketTypeItem = ticketTypeItems.get(selItemsIdx[idx] - 1);
                productItems.add((ProductItem) ticketTypeItem);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int index, long l) {
        Log.i("ProduktAuswahl", "position: " + index);

        final String ypPlusPcode = "YoungTicketPLUS";

        // The index matches productItems because the adapter was built from that list.
        String pcode = ((ProductItem) productItems.get(index)).getCode();

        // This product code needs an entitlement check first; the status comes back in
        // onDataAvailable as web.GetEntitlementStatusProcess.
        if (pcode.equals(ypPlusPcode)) {

            // this product needs an entitlement, so its status is requested first
            if (hasUid()) {
                // The request carries the kvp id, the REG_MOB user name and the product code. The
                // answer arrives in onDataAvailable, which continues in handleEntitlementStatus.
                String request = buildEntitlementRequest();
                String profileVersionList = ProfileVersionList.get(getContext());

                DownloadProcessStarter.start(this, this.getContext(),
                                         "web.GetEntitlementStatusProcess",
                                         request, null, profileVersionList, null, true, false, true, false);
            }
            else {
                // When hasUid() is false no request is sent; the user only sees a notice that
                // DismissDialogListener closes.
                ChoiceDialog.showMessage(getContext(), getString(R.string.title_Informations),
                               getString(R.string.ent_must_be_loggedin), -1, R.string.polish_command_ok,
                               new DismissDialogListener(this),
                               false);
            }
        } else {
            selectItem(index);
        }
    }

    /**
     * Processes the click of the menu item and shows the next menu item
     *
     * @param idx Index of the item clicked at
     */
    void selectItem(int idx) {
        int itemIdx;

        // Row 0 is the topseller entry only when topsellerAdded is true; in that case a location
        // lookup replaces navigation.
        if (topsellerAdded && idx == 0)
            requestLocation();
        else {
            ProductItem sel = (ProductItem) productItems.get(idx);

            // Get the item idx's of the next items
            int[] nextItemIdx = sel.getNextItems();

            Bundle fragArgs = getArguments();
            String ticket = null;

            if (fragArgs != null) {
                ticket = fragArgs.getString("currTicket");
            }

            Bundle bundle = new Bundle();

            if (ticket != null) {
                // Apply the ticket passed in the arguments
                AppHelper.getSelection().parseTicket(ticket);
                // Narrows the ticket's slot-2 bits to those of the chosen item, e.g. 0110 & 0100
                // leaves 0100. Next items are replaced only when the profile for AppConfig2.kvpId
                // uses them.
                AppHelper.getSelection().values[2] &= sel.getData()[2];
                if (ProfileUtil.usesNextItems(AppConfig2.kvpId))
                    AppHelper.getSelection().setNextItems(nextItemIdx);

                // In the ticket case, the next parameters and the ticket come from the shared
                // selection rather than from the item.
                bundle = new Bundle();
                bundle.putIntArray("nextParams", AppHelper.getSelection().getNextParams());
                bundle.putString("currTicket", AppHelper.getSelection().getCurrentTicket());
            } else {
                // clear selection
                AppHelper.setSelection(new Selection());
                Selection selection = AppHelper.getSelection();

                // Add item idx's
                selection.setNextItems(nextItemIdx);

                selection.setStart(sel.getStart());

                // Add item data
                for (int idx1 = 0; idx1 <= 5; idx1++) {
                    // Slots 0 to 5 are copied from the item; slot 6 is left for the date-time
                    // screen to fill.
                    selection.setValue(idx1, sel.getData()[idx1]);
                }

                // Expects the item to have at least one next item; an empty array throws here.
                itemIdx = nextItemIdx[0];

                // If the selection consumes the first next item, that item is removed from what
                // the next screen receives: {4, 7, 9} becomes {7, 9}. Otherwise all three are
                // passed on.
                if (selection.consumeItem(itemIdx)) {
                    // remove the first item idx
                    int tmp[] = new int[nextItemIdx.length - 1];
                    for (int idx2 = 0; idx2 < nextItemIdx.length - 1; idx2++) {
                        tmp[idx2] = nextItemIdx[idx2 + 1];
                    }

                    nextItemIdx = tmp;

                }
                bundle.putIntArray("nextParams", nextItemIdx);
                bundle.putString("currTicket", AppHelper.getSelection().getCurrentTicket());
            }

            Fragment mFrag = PauswahlFragmentFactory.create(bundle, null);

            // Show the next level

            showFragment(mFrag);
            // The item's message is shown after the next screen is requested, and only when the
            // profile has non-empty text for its index.
            showIndexedMessage(AppHelper.getUtil(getActivity()), sel.getMessageIndex());
        }
    }

    /**
     * @param p      Profil of the customer
     * @param msgIdx Index of the message..
     */
    private void showIndexedMessage(ProfileUtil p, int msgIdx) {
        // The text is passed together with the key "msg" plus the index, e.g. "msg3" for index 3.
        String msgText = p.getMessage(msgIdx);

        boolean isMsgNotNull = StringUtil.isNotEmpty(msgText);

        if (isMsgNotNull)
            showInfoWithLink(msgText, "msg" + msgIdx);
    }

    /**
     * Gets the current location and loads the topsellers for it
     */

    private void requestLocation() {
        // Assumes the host activity is an HTDActivity. When location is unavailable the GPS dialog
        // is offered; when there is no last fix an error is shown instead of a lookup.
        if (((HTDActivity) getActivity()).isLocationAvailable()) {
            Location location = ((HTDActivity) getActivity()).getLastLocation();

            if (location == null) {
                showErrorMessage(getString(R.string.err_no_gps), "GPS Daten nicht verfügbar.");
            } else {
                // The LocationEntry is built only for the log line; the lookup uses the raw
                // location.
                LocationEntry le = new LocationEntry(location, HsmHelper.getProfileVersion());
                Log.i("ProduktAuswahl", le.toString());

                loadTopsellers(location);
            }
        } else {
            showGpsDisabledDialog();
        }
    }

    /**
     * Loads the topsellers for the given location
     *
     * @param loc Current position
     */
    private void loadTopsellers(Location loc) {
        Log.i("ProduktAuswahl", "call loadTopsellerWithLocation: " + loc);
        // The progress dialog is handed to the ServiceTask. The answer reaches onDataAvailable
        // under the name generic.GisServiceProcess.
        Dialog progress = ChoiceDialog.showProgress(this.getActivity());
        ServiceTask task;

        task = new ServiceTask(this, progress, "generic.GisServiceProcess");

        task.execute(buildGisQuery(loc)
                , null, null);
    }

    /**
     * Fills the placeholders with the ACTIVE_KVP preference (-1 if absent), HsmHelper's profile
     * version and the coordinates as Java prints doubles; for example, latitude 50.1 becomes
     * lat="50.1".
     */
    private String buildGisQuery(Location loc) {
        String query = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";

        int tenantId = DateUtil.getPreferences(this.getActivity()).getInt("ACTIVE_KVP", -1);

        int profileVersion = HsmHelper.getProfileVersion();

        query = query.replace("$KVP$", String.valueOf(tenantId));
        query = query.replace("$PV$", String.valueOf(profileVersion));
        query = query.replace("$LATITUDE$", String.valueOf(loc.getLatitude()));
        query = query.replace("$LONGITUDE$", String.valueOf(loc.getLongitude()));
        return query;
    }

    private void showGpsDisabledDialog() {
        // The dialog is not cancelable, so the user must choose either settings or cancel.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ProductSelectionFragment.this.getActivity());

        String message = "GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?";

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Einstellungen", new LocationSettingsListener(this));

        builder.setNegativeButton("Abbrechen", new CancelClickListener(this));

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called with the process name of the finished request. Any pending RegionManager error is
     * shown first, and then the name picks the branch; other names only show that error.
     */
    @Override
    public void onDataAvailable(String param) {
        Log.i("ProduktAuswahl", "onDataAvailable(" + param + ")");

        // show a pending error message first
        String msg = RegionManager.getErrorMessage();

        if (StringUtil.isNotEmpty(msg))
            showErrorMessage(msg, this.getActivity().getString(R.string.msg_Timeout));

        // Entitlement deleted
        if (param.equals("web.DeleteEntitlementProcess")) {
            showInformation(getString(R.string.ent_delete_success), false);
        }
        // Entitlement get status response
        else if (param.equals("web.GetEntitlementStatusProcess")) {
            String status = RegionManager.getEntitlementStatus();
            boolean hasInactive = RegionManager.hasInactive();

            if (StringUtil.isNotEmpty(status)) {
                handleEntitlementStatus(status, hasInactive);
            }
        }
        // Topseller response: keep the topsellers matching area and quality of a geo area
        else if (param.equals("generic.GisServiceProcess")) {
            List<Topseller> unitList;
            // Each topseller is tested against every geo area. Area and quality numbers become
            // single bits: area 3 gives 1 << 2 = 4, so the topseller must have exactly 4 in slot 1
            // and the matching quality bit in slot 5.
            List<GeoArea> geoAreas = RegionManager.getGeoAreas();
            unitList = new ArrayList<Topseller>();

            for (Topseller unit : (List<Topseller>) topsellers) {
                for (GeoArea geoArea : geoAreas) {
                    Log.i("ProduktAuswahl", unit.toString());
                    Log.i("ProduktAuswahl", geoArea.toString());
                    int unitAreaId = 1 << ((int) geoArea.getArea() - 1);
                    int unitQualityId = 1 << ((int) geoArea.getQuality() - 1);

                    Log.i("ProduktAuswahl", "(Shifted) Area: " + unitAreaId + " / Qual: " + unitQualityId);

                    if (unit.getData()[1] != unitAreaId) {
                        continue;
                    }

                    if (unit.getData()[5] != unitQualityId) {
                        continue;
                    }

                    // The id check ensures that a topseller matching several areas is listed only
                    // once.
                    boolean contained = false;
                    for (Topseller chosenUnits : unitList) {
                        if (unit.getId() == chosenUnits.getId()) {
                            contained = true;
                            break;
                        }
                    }

                    if (unitList.size() == 0 || !contained) {
                        unitList.add(unit);
                    }
                }
            }

            // A non-empty result opens TopsellerListFragment; an empty one shows a notice instead.
            if (unitList.size() > 0) {
                showFragment(new TopsellerListFragment(unitList));

            } else {
                showInformation("Es sind leider keine Topseller an deinem Standort verfügbar.", false);
            }

        }
    }

    /**
     * Maps the status text from RegionManager to the next step. MISSING opens the entitlement
     * screen and ACTIVE continues into the product. The expiry and check states show dialogs, each
     * with its own listener, and any unlisted status continues only when hasInactive is true.
     */
    private void handleEntitlementStatus(String status, boolean hasInactive) {

        if (status.equals(EntitlementStatus.MISSING.toString())) {
            showFragment(new EntitlementFragment(true));
        } else if (status.equals(EntitlementStatus.EXPIRED.toString())) {
            String message = entitlementMessage(status);
            ChoiceDialog.showMessage(getContext(),
                    getString(R.string.title_Informations),
                    message, -1, R.string.ent_upload_again,
                    new PositiveResultListener(this),
                    true);
        } else if (status.equals(EntitlementStatus.REJECTED.toString())) {
            String message = entitlementMessage(status);
            ChoiceDialog.showMessage(getContext(), getString(R.string.title_Informations),
                    message, -1, R.string.ent_upload_again,
                    new PositiveResultListenerAlt(this),
                    true);
        } else if (status.equals(EntitlementStatus.EXPIRING.toString())) {

            String message = entitlementMessage(status);
            ChoiceDialog.showChoice(getContext(),
                    getString(R.string.title_Informations),
                    message, -1, R.string.btn_lbl_to_ticket_purchase, R.string.ent_upload_title,
                    new DeleteOrCancelListener(this),
                    true);
        }
        // Delete available
        else if (status.equals(EntitlementStatus.EXPIRINGANDINCHECK.toString())) {
            String message = entitlementMessage(status);
            ChoiceDialog.showChoice(getContext(),
                    getString(R.string.title_Informations),
                    message, -1, R.string.btn_lbl_to_ticket_purchase, R.string.ent_delete,
                    new DeleteConfirmListener(this),
                    true);
        } else if (status.equals(EntitlementStatus.INCHECK.toString())) {
            String message = entitlementMessage(status);
            ChoiceDialog.showChoice(getContext(),
                    getString(R.string.title_Informations),
                    message, -1, R.string.polish_command_ok, R.string.ent_delete,
                    new DeleteRequestListener(this),
                    true);
        } else if (status.equals(EntitlementStatus.AWAITING.toString())) {
            String message = entitlementMessage(status);
            ChoiceDialog.showMessage(this.getContext(),
                    getString(R.string.title_Informations),
                    message, -1, R.string.polish_command_ok, new DismissListener(this),
                    false);
        } else if (status.equals(EntitlementStatus.ACTIVE.toString())) {
            // do proceed with calling the next screen for the product
            selectItem(findYoungTicketIndex());
        } else {
            if (hasInactive) {
                selectItem(findYoungTicketIndex());
            }
        }
    }

    /**
     * Linear search for the entitlement product's row. Returns -1 when that product is not in the
     * current list, for example after a ticket filter removed it.
     */
    final int findYoungTicketIndex() {
        for (int idx2 = 0; idx2 < productItems.size(); idx2++) {
            if (((ProductItem) productItems.get(idx2)).getCode()
                    .equals("YoungTicketPLUS")) {
                return idx2;
            }
        }
        return -1;
    }



    /**
     * INCHECK and EXPIRINGANDINCHECK share one text. Statuses with no text of their own, such as
     * MISSING and ACTIVE, get an empty string.
     */
    private String entitlementMessage(String status) {
        String message = "";
        if (status.equals(EntitlementStatus.EXPIRED.toString())) {
            message = getString(R.string.ent_expired);
        } else if (status.equals(EntitlementStatus.REJECTED.toString())) {
            message = getString(R.string.ent_rejected);
        } else if (status.equals(EntitlementStatus.EXPIRING.toString())) {
            message = getString(R.string.ent_expiring);
        }
        else if (status.equals(EntitlementStatus.INCHECK.toString()) ||
                status.equals(EntitlementStatus.EXPIRINGANDINCHECK.toString())) {
            message = getString(R.string.ent_being_checked);
        }
        else if (status.equals(EntitlementStatus.AWAITING.toString())) {
            message = getString(R.string.ent_not_valid_yet);
        }
        return message;
    }




    /**
     * Body of the entitlement status request: the kvp id, the REG_MOB preference as user (empty if
     * unset) and the fixed product code, with no enclosing root element.
     */
    @NonNull
    final String buildEntitlementRequest() {
        SharedPreferences prefs = DateUtil.getPreferences(getActivity());
        String userName = prefs.getString("REG_MOB", "");

        return "<kvp>" +
                AppConfig2.kvpId +
                "</kvp>" +
                "<user>" +
                userName +
                "</user>" +
                "<ticketType>" +
                "YoungTicketPLUS" +
                "</ticketType>";
    }

    /**
     * Rebuilds the list from the current profile without repeating the version checks in onResume.
     */
    @Override
    public void onRefresh() {
        loadMenu();
    }
}
