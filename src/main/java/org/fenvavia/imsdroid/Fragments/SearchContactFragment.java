/*
 * Shows a searchable list of the engine's contacts and reports the user's choice to the host
 * through SearchContactFragmentCallBack. The nested ScreenTabContactsAdapter observes the contact
 * service's observable list and refreshes its rows on each change. It also filters those rows
 * through DjanahContactFilter as the search text changes. Typed text is kept in the static
 * mSearchETContent so a refresh can reapply the current search. Tapping a phone-number slot in a
 * row reports that number, and tapping elsewhere in the row reports the contact. The adapter stops
 * observing when the view is destroyed.
 */
package org.fenvavia.imsdroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.model.NgnPhoneNumber;
import org.fenvavia.ngn.utils.NgnGraphicsUtils;
import org.fenvavia.ngn.utils.NgnObservableList;

public class SearchContactFragment extends Fragment {

    /**
     * Passed to the host's onDisplay once the list is set up.
     */
    public static String SearchContactFragmentTag = "searchcontactfragmenttag";

    private static String TAG = SearchContactFragment.class.getCanonicalName();

    /**
     * The host activity must implement this; onAttach throws a ClassCastException otherwise.
     */
    public interface SearchContactFragmentCallBack {
        void onContactSelected(NgnContact contact);
        void onPhoneNumberSelected(String phoneNumber);
        void onCloseRequest();
        void onDisplay(String tag);
    }

    /**
     * Static so the static nested adapter can read it in updateList, which means it is shared by
     * every instance. It is reset to null in onActivityCreated, and null means nothing has been
     * typed since then.
     */
    private static String mSearchETContent=null;
    private EditText mSearchET;
    private ListView mListView;

    private SearchContactFragmentCallBack parent;

    private Context ctx;

    /**
     * Last contact chosen by a click on a row outside its number slots.
     */
    private NgnContact mSelectedContact;

    private ScreenTabContactsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_contact_search, container, false);

        mListView = (ListView)view.findViewById(R.id.screen_tab_contacts_search_listView);

        mSearchET = (EditText)view.findViewById(R.id.screen_tab_contacts_searchField);
        // Focus here, together with showSoftInput in onActivityCreated, puts the keyboard on the
        // search field.
        mSearchET.requestFocus();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SearchContactFragmentCallBack so we can send events to the host
            parent = (SearchContactFragmentCallBack) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SearchContactFragment.OnItemSelectedListener");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        ctx = getActivity();
        // Cleared because, being static, it may still hold text from an earlier instance.
        mSearchETContent = null;

            // Building the adapter registers it as an observer of the contact list; onDestroyView
            // removes it.
            mAdapter = new ScreenTabContactsAdapter(ctx, Engine.getInstance().getContactService().getObservableContacts());

            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this.mOnItemListViewClickListener);
            mListView.setFastScrollEnabled(true);
            mListView.setFastScrollAlwaysVisible(true);

        // The fast-scroll bar goes on the right for left-to-right layouts and on the left for
        // right-to-left; any other value keeps the default.
        int direction = Engine.getLayoutDirection();
        if(direction == View.LAYOUT_DIRECTION_LTR)
            mListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        else if(direction == View.LAYOUT_DIRECTION_RTL)
            mListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);


                mSearchET.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mSearchETContent = s.toString();
                        // The filter searches the adapter's current list, which holds the previous
                        // result. Without this reset, removing a character would filter an already
                        // narrowed list. Example: after "an", deleting "n" restores all contacts,
                        // then filters by "a".
                        if (before > 0) {
                            //Supprime des caracteres de la recherche et donc repasse sur une liste plus importante
                            mAdapter.resetData();
                            mAdapter.notifyDataSetChanged();
                        }
                        //Suite de la methode
                        mAdapter.getFilter().filter(s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                                                  int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });


        // SHOW_IMPLICIT lets the system decline to show the keyboard.
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchET, InputMethodManager.SHOW_IMPLICIT);

        // parent was set in onAttach, which runs before this.
        parent.onDisplay(SearchContactFragmentTag);
        super.onActivityCreated(savedInstanceState);
    }

    private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Number slots re-send their clicks through performItemClick in getView, so view is
            // the slot and its tag holds the number. Any other view is the whole row, and the
            // contact is looked up by position.
            long viewId = view.getId();
            if(viewId == R.id.screen_tab_contacts_phonenumber1_container || viewId == R.id.screen_tab_contacts_phonenumber2_container || viewId == R.id.screen_tab_contacts_phonenumber3_container) {
                onPhoneNumberSelected(view.getTag().toString());
            } else {
                // getItem returns null for a position past the current list, such as after a
                // filter shrinks it; such clicks are ignored.
                mSelectedContact = (NgnContact) parent.getItemAtPosition(position);
                if(mSelectedContact != null) {
                    onContactSelected(mSelectedContact);
                }
            }
        }
    };

    /**
     * Call the parent function
     * @param contact
     */
    public void onContactSelected(NgnContact contact) {
        parent.onContactSelected(contact);
    }

    public void onPhoneNumberSelected(String p_num) {
        parent.onPhoneNumberSelected(p_num);
    }

    @Override
    public void onDestroyView() {
        // The engine is halted first at exit, as in ContactListFragment.onDestroyView.
        if (mAdapter != null && Engine.getInstance() != null) {
            // Without this, the contact list keeps the adapter registered and keeps posting
            // refreshes to it.
            Engine.getInstance().getContactService().getObservableContacts().deleteObserver(mAdapter);
        }
        super.onDestroyView();
    }


    /**
     * mContacts is the list shown and filtered. mOriginalContactList is taken once, in the
     * constructor, and serves resetData and empty searches.
     */
    static class ScreenTabContactsAdapter extends BaseAdapter implements Observer, Filterable {
        private final Context mContext;
        private NgnObservableList<NgnContact> mContactsObservable;
        private List<NgnContact> mContacts;
        /**
         * Bound to the looper of the thread that builds the adapter, the UI thread in
         * onActivityCreated, so update() can hand work back to it.
         */
        private final Handler mHandler ;
        private final LayoutInflater mInflater;
        private Filter djanahContactFilter;
        private List<NgnContact> mOriginalContactList;

        /**
         * Registers as an observer right away; both list fields are set from getList().
         */
        private ScreenTabContactsAdapter(Context context, NgnObservableList<NgnContact> contactsObservable) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mContactsObservable = contactsObservable;
            this.mContactsObservable.addObserver(this);
            this.mContacts = contactsObservable.getList();
            this.mHandler = new Handler();
            this.mOriginalContactList = contactsObservable.getList();
        }

        /**
         * Rereads the list from the engine rather than the stored observable, then reapplies any
         * current search. That filter runs asynchronously, so the unfiltered list shows until it
         * publishes.
         */
        private void updateList() {
            this.mContactsObservable = Engine.getInstance().getContactService().getObservableContacts();
            this.mContacts = this.mContactsObservable.getList();
            if(mSearchETContent != null){
                this.getFilter().filter(mSearchETContent);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Unregisters again when the adapter is collected.
            Engine.getInstance().getContactService().getObservableContacts().deleteObserver(this);
            super.finalize();
        }

        /* (non-Javadoc)
         * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
         */
        @Override
        public void update(Observable observable, Object data) {
            // Notifications can come from any thread. Posting moves the list swap and
            // notifyDataSetChanged onto the handler's thread, where the ListView reads the
            // adapter.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenTabContactsAdapter.this.updateList();
                    ScreenTabContactsAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public void resetData() {
            mContacts = mOriginalContactList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return (mContacts == null ? 0 : mContacts.size());
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position gives null instead of throwing; onItemClick and getView
            // both check for null.
            return ((mContacts != null && mContacts.size() > position) ? mContacts.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever filtering changes the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            DjanahContactHolder holder;

            // Rows are recycled: a row is inflated and its child views cached in a holder only
            // when convertView is null; otherwise the cached holder is reused.
            if (view == null) {
                view = mInflater.inflate(R.layout.screen_tab_contacts_contact_item_v3, null);
                ImageView ivAvatar = (ImageView)view.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
                ImageView ivAvatarSpecific = (ImageView)view.findViewById(R.id.screen_tab_contacts_item_imageView_specific_avatar);
                TextView tvDisplayname = (TextView)view.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
                RelativeLayout llPhone1 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber1_container);
                RelativeLayout llPhone2 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber2_container);
                RelativeLayout llPhone3 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber3_container);
                TextView tvPhoneNumber1 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber1);
                TextView tvPhoneNumber2 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber2);
                TextView tvPhoneNumber3 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber3);

                holder = new DjanahContactHolder();
                holder.ivAvatar = ivAvatar;
                holder.ivAvatarSpecific = ivAvatarSpecific;
                holder.tvDisplayName = tvDisplayname;
                holder.llPhone1 = llPhone1;
                holder.llPhone2 = llPhone2;
                holder.llPhone3 = llPhone3;
                holder.tvPhoneNumber1 = tvPhoneNumber1;
                holder.tvPhoneNumber2 = tvPhoneNumber2;
                holder.tvPhoneNumber3 = tvPhoneNumber3;

                view.setTag(holder);
            } else {
                holder = (DjanahContactHolder) view.getTag();
            }

            final NgnContact contact = (NgnContact)this.getItem(position);
            // A null contact, or a row without an avatar view, is returned without being bound.
            if(contact != null && holder.ivAvatar != null) {
                if (contact.getTypeContact() != null) {
                    // DJANAH and DJANAH_PROFIL contacts show the specific avatar instead of the
                    // normal one; any other type, or none, shows the normal avatar.
                    if (contact.getTypeContact().equals(NgnContact.TypeContact.DJANAH) ||
                            contact.getTypeContact().equals(NgnContact.TypeContact.DJANAH_PROFIL)) {
                        holder.ivAvatarSpecific.setVisibility(View.VISIBLE);
                        holder.ivAvatar.setVisibility(View.GONE);
                    } else {
                        holder.ivAvatarSpecific.setVisibility(View.GONE);
                        holder.ivAvatar.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.ivAvatarSpecific.setVisibility(View.GONE);
                    holder.ivAvatar.setVisibility(View.VISIBLE);
                }

                holder.tvDisplayName.setText(contact.getDisplayName());
                //Display all contact's phone numbers
                List<NgnPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
                // All three slots are hidden first because the row may be recycled from a contact
                // with more numbers. Example: with 2 numbers, slots 1 and 2 show and slot 3 stays
                // hidden; numbers past the third are never shown.
                holder.llPhone1.setVisibility(View.GONE);
                holder.llPhone2.setVisibility(View.GONE);
                holder.llPhone3.setVisibility(View.GONE);

                if(phoneNumbers != null && !phoneNumbers.isEmpty()) {
                    if(phoneNumbers.size() > 0) {
                        holder.tvPhoneNumber1.setText(phoneNumbers.get(0).getNumber());
                        holder.llPhone1.setVisibility(View.VISIBLE);
                        // The number stored as tag is what onItemClick reads. The click is re-sent
                        // as an item click at this row's position so the list's listener handles
                        // it.
                        holder.llPhone1.setTag(phoneNumbers.get(0).getNumber());
                        holder.llPhone1.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {

                                ((ListView)parent).performItemClick(v, position, 0);
                            }
                        });
                    }
                    // Same binding for the second and third numbers.
                    if(phoneNumbers.size() > 1) {
                        holder.tvPhoneNumber2.setText(phoneNumbers.get(1).getNumber());
                        holder.llPhone2.setVisibility(View.VISIBLE);
                        holder.llPhone2.setTag(phoneNumbers.get(1).getNumber());
                        holder.llPhone2.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                ((ListView)parent).performItemClick(v, position, 0);
                            }
                        });
                    }
                    if(phoneNumbers.size() > 2) {
                        holder.tvPhoneNumber3.setText(phoneNumbers.get(2).getNumber());
                        holder.llPhone3.setVisibility(View.VISIBLE);
                        holder.llPhone3.setTag(phoneNumbers.get(2).getNumber());
                        holder.llPhone3.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                ((ListView)parent).performItemClick(v, position, 0);
                            }
                        });
                    }
                }

                Bitmap avatar = contact.getPhoto();
                if(avatar != null) {
                    // Photos are scaled to a square of getSizeInPixel(48) pixels.
                    holder.ivAvatar.setImageBitmap(NgnGraphicsUtils.getResizedBitmap(avatar, NgnGraphicsUtils.getSizeInPixel(48), NgnGraphicsUtils.getSizeInPixel(48)));
                } else {
                    // Clearing the bitmap stops a recycled row from keeping another contact's
                    // photo, and the background shows the default avatar.
                    holder.ivAvatar.setImageBitmap(null);
                    holder.ivAvatar.setBackgroundResource(R.drawable.avatar_contact);
                }
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once, on first use, and then reused for every search.
            if (djanahContactFilter == null)
                djanahContactFilter = new DjanahContactFilter();

            return djanahContactFilter;
        }

        public class DjanahContactFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread and searches mContacts, the list currently
                // shown.
                Log.d(TAG, "performFiltering: " + constraint.toString());
                FilterResults oReturn = new FilterResults();
                List<NgnContact> results = new ArrayList<NgnContact>();
                // A contact matches when its display name contains the text, ignoring case, or
                // when its primary, second or third number starts with the text as typed. A
                // missing primary number counts as "". Example: "jo" matches "John", and "06"
                // matches the number "0612".
                if (constraint != null && constraint.length() != 0) {

                    for (NgnContact c : mContacts) {
                        String phoneStr = "";
                        if(c.getPrimaryNumber() != null )
                            phoneStr = c.getPrimaryNumber();

                        if (c.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            phoneStr.startsWith(constraint.toString()) ||
                            c.getSecondNumber().startsWith(constraint.toString()) ||
                            c.getThirdNumber().startsWith(constraint.toString())) {
                            results.add(c);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                else {
                    // An empty search returns the full list kept from construction, not the
                    // current list.
                    oReturn.values = mOriginalContactList;
                    oReturn.count = mOriginalContactList.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // results.values holds the filtered list, which becomes the adapter's list
                mContacts = (List<NgnContact>) results.values;
                // publishResults runs on the UI thread, so the list swap and refresh happen where
                // the ListView reads them.
                notifyDataSetChanged();
            }
        }

        /**
         * Caches one row's child views so that recycled rows skip findViewById.
         */
        private static class DjanahContactHolder {
            public ImageView ivAvatar;
            public ImageView ivAvatarSpecific;
            public TextView tvDisplayName;
            public RelativeLayout llPhone1;
            public RelativeLayout llPhone2;
            public RelativeLayout llPhone3;
            public TextView tvPhoneNumber1;
            public TextView tvPhoneNumber2;
            public TextView tvPhoneNumber3;
        }
    }
}
