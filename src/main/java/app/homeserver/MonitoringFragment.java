/*
 * Lists the items reported by the server's monitoring command and lets the user open an item's
 * properties, queue it for conversion or remove it. Each request builds a new WebServiceClient
 * with this fragment as listener. onCommandResult then hands list rows, which are maps keyed by
 * "Title", "DiscName", "IdentificationType" and "ID", to the adapter. A remove reply triggers a
 * reload, and a status-update reply reloads only when LatestID or TotalItems changed.
 * Add-to-converter replies arrive in onMessage3, which may offer an overwrite retry. The list
 * reloads on every resume.
 */
package app.homeserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.api.WebServiceClient;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.SimpleBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoringFragment extends SimpleBaseFragment implements AdapterView.OnItemClickListener, WebServiceClient.ClientListener, WebServiceClient.MessageCallback {

    /**
     * Returned unchanged by isNavigationSkipped.
     */
    private boolean navigable = false;

    /**
     * The Boolean is auto-unboxed, so null throws a NullPointerException.
     */
    public MonitoringFragment(Boolean navigable) {
        this.navigable = navigable;
    }

    public MonitoringFragment() {
    }

    private MonitoringAdapter listAdapter;

    /**
     * The last LatestID and TotalItems seen in a status reply. Both start null, so the first
     * non-null reply triggers a reload.
     */
    private String latestId;
    private String totalItems;

    /**
     * Created lazily, so the server callbacks and the list handlers all share one adapter.
     */
    public MonitoringAdapter getListAdapter() {
        if (listAdapter == null)
            listAdapter = new MonitoringAdapter();
        return listAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monitoring, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);
        // List wiring waits until the activity exists, because getListView needs the inflated
        // view.
        setListAdapter(getListAdapter());
        registerForContextMenu(getListView());
    }

    public class MonitoringAdapter extends BaseAdapter {

        /**
         * Null until the first list result arrives, so getCount reports 0 before then.
         */
        private ArrayList<HashMap<String, String>> items;

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position, not the row. Callers read rows straight from items instead.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.monitoring_row, null);
            }

            // Hides the divider above the first row only.
            view.findViewById(R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            HashMap<String, String> item = items.get(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView disc_name = (TextView) view.findViewById(R.id.disc_name);
            TextView identification = (TextView) view.findViewById(R.id.identification);
            ImageView status_icon = (ImageView) view.findViewById(R.id.status_icon);

            title.setText(item.get("Title"));
            disc_name.setText(item.get("DiscName"));

            int status_icon_res_id = R.drawable.monitoring_info;
            String identity;
            // Maps the server's IdentificationType code to a label and icon. "-1" and "0" both
            // mean not identified, and any unlisted code shows "-" with the info icon.
            String status = item.get("IdentificationType");
            if ("-1".equals(status) || "0".equals(status)) {
                identity = getActivity().getString(R.string.not_identified);
                status_icon_res_id = R.drawable.monitoring_unknown;
            } else if ("1".equals(status)) {
                identity = getActivity().getString(R.string.disc_id);
                status_icon_res_id = R.drawable.monitoring_ok;
            } else if ("2".equals(status)) {
                identity = getActivity().getString(R.string.online_id);
                status_icon_res_id = R.drawable.monitoring_ok;
            } else if ("3".equals(status)) {
                identity = getActivity().getString(R.string.folder_name);
                status_icon_res_id = R.drawable.monitoring_info;
            } else if ("4".equals(status)) {
                identity = getActivity().getString(R.string.data_in_folder);
                status_icon_res_id = R.drawable.monitoring_ok;
            } else if ("5".equals(status)) {
                identity = getActivity().getString(R.string.without_data);
                status_icon_res_id = R.drawable.monitoring_unknown;
            } else if ("6".equals(status)) {
                identity = getActivity().getString(R.string.imdb_id);
                status_icon_res_id = R.drawable.monitoring_ok;
            } else {
                identity = "-";
                status_icon_res_id = R.drawable.monitoring_info;
            }
            identification.setText(identity);
            status_icon.setImageResource(status_icon_res_id);

            return view;
        }

        /**
         * Stores the reference as given; the caller must call notifyDataSetChanged afterwards, as
         * onCommandResult does.
         */
        public void setItems(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }
    }

    private void openProperties(String id) {
        // The properties screen receives the server's "ID" string together with the screen type
        // below.
        Bundle args = new Bundle();
        args.putString("id", id);
        // Passes an enum ordinal, so reordering FragmentRouter.Screen changes the value the
        // properties screen receives.
        args.putInt("item_type", FragmentRouter.Screen.MONITORING.ordinal());
        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.SERVER_ITEM_PROPERTIES, args);
    }

    private void refreshList() {
        ((MainBaseActivity)getActivity()).showWaitMessage();
        WebServiceClient client = new WebServiceClient(this);
        client.start2(WebServiceClient.Command.CommandGetMonitoringList, null);
    }

    private void addToConverter(String id, boolean overwrite) {
        ((MainBaseActivity)getActivity()).showWaitMessage();
        WebServiceClient client = new WebServiceClient(this);
        // Starts with overwrite false. If the reply in onMessage3 carries an overwrite flag, the
        // user can confirm and this runs again with true.
        client.requestMessage(id, WebServiceClient.Command.CommandMonitoringAddItemToConverter, overwrite, this);
    }

    private void removeItem(String id) {
        ((MainBaseActivity)getActivity()).showWaitMessage();
        WebServiceClient client = new WebServiceClient(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        client.start2(WebServiceClient.Command.CommandMonitoringRemoveItem, params);
    }

    @Override
    public void onCommandResult(WebServiceClient.Command command, ArrayList<HashMap<String,String>> result, WebServiceClient.ConnectionState state, String description) {
        // Without an attached activity the result is dropped, since every branch needs the
        // activity.
        if (getActivity() == null)
            return;

        // Status-update results leave the progress indicator alone; every other command dismisses
        // it.
        if (command != WebServiceClient.Command.CommandGetMonitoringListUpdateStatus)
            ((MainBaseActivity)getActivity()).dismissProgress();

        if (command == WebServiceClient.Command.CommandGetMonitoringList) {
            getListAdapter().setItems(result);
            getListAdapter().notifyDataSetChanged();
        } else if (command == WebServiceClient.Command.CommandMonitoringRemoveItem) {
            // After a remove, the whole list is fetched again instead of dropping the row locally.
            refreshList();
        } else if (command == WebServiceClient.Command.CommandGetMonitoringListUpdateStatus) {
            // Only the first row is read. Because && binds tighter than ||, a reload happens when
            // either value is non-null and differs from the stored one. For example, a stored "17"
            // with a reply of "18" reloads, while "17" with the same TotalItems does not.
            String latestID = result.get(0).get("LatestID");
            String totalItems = result.get(0).get("TotalItems");
            if ((latestID != null) && (!latestID.equals(latestId)) ||
               ((totalItems != null) && (!totalItems.equals(this.totalItems))))
                refreshList();

            // The new values are stored after the comparison, including nulls, so later replies
            // are compared against them.
            latestId = latestID;
            this.totalItems = totalItems;
        }
    }

    @Override
    public void onError3(String description) {
        if (getActivity() == null)
            return;

        ((MainBaseActivity)getActivity()).dismissProgress();
        new ErrorDialog(getActivity(), description);
    }

    @Override
    public void onMessage3(boolean overwrite, String description, final String id) {
        if (getActivity() == null)
            return;

        ((MainBaseActivity)getActivity()).dismissProgress();

        // With no overwrite flag the reply only dismisses the wait message; nothing is shown.
        if (overwrite) {
            new AlertDialog.Builder(getActivity())
            .setMessage(description)
            .setCancelable(false)
            .setPositiveButton(getActivity().getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id1) {
                    addToConverter(id, true);
                }
            })
            .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id1) {
                }
            })
            .create()
            .show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Positions index the adapter's items directly, since getItem returns only the position.
        HashMap<String, String> item = getListAdapter().items.get(position);
        openProperties(item.get("ID"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        HashMap<String, String> item = getListAdapter().items.get(info.position);
        menu.setHeaderTitle(item.get("Title"));
        menu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
        menu.add(0, R.id.menu_add_to_converter, 0, getActivity().getString(R.string.add_to_converter));
        menu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        HashMap<String, String> item = getListAdapter().items.get(info.position);
        String id = item.get("ID");
        // Returning true consumes every selection. Add-to-converter always starts with overwrite
        // off.
        switch (aItem.getItemId()) {
        case R.id.menu_properties:
            openProperties(id);
            break;
        case R.id.menu_add_to_converter:
            addToConverter(id, false);
            break;
        case R.id.menu_remove:
            removeItem(id);
            break;
        }
        return true;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.MONITORING;
    }

    @Override
    public int getTitleResId() {
        return R.string.monitoring;
    }
    @Override
    public boolean isNavigationSkipped(){return navigable;}

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens, such as properties, show up
        // on return.
        refreshList();
    }
}
