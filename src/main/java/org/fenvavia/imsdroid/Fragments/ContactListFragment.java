/*
 * Shows the engine's contacts in a sectioned ListView. getSectionsFormat flattens the contact list
 * into completeList, inserting a one-letter String header whenever the first letter of the display
 * name changes, and ScreenTabContactsAdapter draws Strings as header rows and NgnContact entries
 * as contact rows with up to three tappable numbers. The host activity must implement
 * ContactListFragmentCallBack and receives contact taps, number taps and display notices.
 * onActivityCreated builds the adapter and registers ListUpdater with the contact service, which
 * rebuilds the lists after each load and swaps them into the adapter on the UI thread.
 */
package org.fenvavia.imsdroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.model.NgnPhoneNumber;
import org.fenvavia.ngn.services.impl.NgnContactService;
import org.fenvavia.ngn.utils.NgnCallbackFunc;
import org.fenvavia.ngn.utils.NgnGraphicsUtils;
import org.fenvavia.ngn.utils.NgnObservableList;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class ContactListFragment extends Fragment {

    /**
     * Bundle key for a row index to scroll to; onActivityCreated reads it and passes the value to
     * setPosition.
     */
    public static final String ARG_SCROLL_POSITION = "contactlistfragmentscrollposition";


    private static String TAG = ContactListFragment.class.getCanonicalName();
    private ListView mListView;
    private ScreenTabContactsAdapter mAdapter;
    private Activity mParentActivity;
    //holds images and string of a contact
    private NgnObservableList<NgnContact> mContacts = Engine.getInstance().getContactService().getObservableContacts();
    /**
     * Last contact row tapped; set by the click listener before the host is told.
     */
    private NgnContact mSelectedContact;
    /**
     * Flattened rows handed to the adapter: String section headers interleaved with NgnContact
     * entries, rebuilt from scratch by each getSectionsFormat call.
     */
    private List<Object> completeList;
    public static String ContactListFragmentTag = "contactlistfragmenttag";


    /**
     * Launched when we click on an item in the list
     */
    private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on a phone container arrive here through performItemClick with the container
            // itself as the view, so its id tells them apart from a tap on the whole row, and its
            // tag holds the number set in getView.
            final int viewId = view.getId();

            //id is unfortunately always 0 so we can't get row number this way (or can we ?)

            Log.d(TAG, " position: " + position + " id: " + id);

            if (viewId == R.id.screen_tab_contacts_phonenumber1_container || viewId == R.id.screen_tab_contacts_phonenumber2_container
                    || viewId == R.id.screen_tab_contacts_phonenumber3_container) {
                onPhoneNumberSelected(view.getTag().toString());
            } else if (parent.getItemAtPosition(position) instanceof NgnContact) {
                // Only reached for NgnContact items; header Strings and the footer row fall
                // through with no callback.
                mSelectedContact = (NgnContact) parent.getItemAtPosition(position);
                if (mSelectedContact != null) {
                    onContactSelected(mSelectedContact, position);
                }
            }
        }
    };
    /**
     * First letters in order of first appearance; index i is section i, returned by the adapter's
     * getSections.
     */
    private ArrayList<String> sectionHeadersList;
    /**
     * Maps a section index to the position of that section's header in completeList; read directly
     * by the adapter's getPositionForSection.
     */
    HashMap<Integer, Integer> mapPositionSection;
    private Context ctx;
    /**
     * Host activity, set in onAttach; user taps and load notices are forwarded to it.
     */
    private ContactListFragmentCallBack parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //the layout with just a listview in it
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        // The inflated view is not attached (attachToRoot false) because the fragment manager adds
        // it to container itself.
        mListView = (ListView) view.findViewById(R.id.screen_tab_contacts_listView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mAdapter != null) {
            // invalidateViews rebinds the visible rows and notifyDataSetChanged makes the list
            // re-query the adapter; onResume already runs on the UI thread, so runOnUiThread
            // executes the runnable at once.
            mListView.invalidateViews();
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The contact service outlives this fragment; onActivityCreated registers the callback again.
        if (Engine.getInstance() != null) {
            // Clearing it keeps ListUpdater from swapping lists into an adapter whose ListView is
            // gone.
            Engine.getInstance().getContactService().setOnEndLoadCallback(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //this method is called before onActivityCreated
        mParentActivity = activity;

        if (!(activity instanceof ContactListFragmentCallBack)) {
            throw new ClassCastException(activity.toString()
                    + " must implement MyListFragment.OnItemSelectedListener");
        }
        this.parent = (ContactListFragmentCallBack) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        //this method is before onResume

        this.ctx = this.getActivity();
        // The section fields must exist before the adapter is built, since the adapter takes
        // completeList and its section methods read sectionHeadersList and mapPositionSection.
        getSectionsFormat(mContacts.getList());
        mAdapter = new ScreenTabContactsAdapter(this.ctx, this.completeList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemListViewClickListener);
        mListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        ListUpdater lUp = new ListUpdater();
        Log.d(TAG, "SET ON END LOAD CALLBACK count: " + mAdapter.getCount());
        // Registered after mAdapter is set, since ListUpdater dereferences it when a load ends.
        Engine.getInstance().getContactService().setOnEndLoadCallback(lUp);
        parent.onDisplay(ContactListFragmentTag);


        final Bundle args = getArguments();
        // The lookup uses a literal equal to ARG_SCROLL_POSITION; positions count header rows, so
        // they index completeList, not the contact list.
        if (args != null && args.containsKey(ARG_SCROLL_POSITION)) {
            setPosition(args.getInt("contactlistfragmentscrollposition"));
        }


        //scroll bar problem adding footer
        TextView footerView = new TextView(this.ctx.getApplicationContext());


        // Converts 100dp to pixels for the current screen density; at density 2.0 this gives 200
        // pixels, truncated by the int cast.
        footerView.setHeight((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.ctx.getApplicationContext().getResources().getDisplayMetrics())));
        footerView.setClickable(true);

        // The footer adds blank space below the last row; taps on it reach the click listener but
        // match neither branch.
        mListView.addFooterView(footerView);

        super.onActivityCreated(savedInstanceState);

    }


    public void onContactSelected(NgnContact p_contact, int p_position) {
        this.parent.onContactSelected(p_contact, p_position);
    }

    /**
     * Requires onCreateView to have run so mListView is set; the index counts header rows.
     */
    public void setPosition(int p_position) {
        this.mListView.setSelection(p_position);
    }

    public interface ContactListFragmentCallBack {
        void onDisplay(String tag);

        void onContactSelected(NgnContact p_contact, int p_position);

        void onPhoneNumberSelected(String p_num);

        void onLongRequestStarted();

        void onLongRequestEnded();

    }


    public void onPhoneNumberSelected(String p_num) {
        this.parent.onPhoneNumberSelected(p_num);
    }

    /**
     * View type ids; they must stay within 0 to getViewTypeCount() - 1, as ListView keeps a
     * recycled-view pool per type.
     */
    private static final int TYPE_SECTION_HEADER = 0;
    private static final int TYPE_LIST_ITEM = 1;

    /**
     * Adapter over the mixed header/contact list; its own mContacts field shadows the fragment's
     * mContacts, so inside this class mContacts is the List<Object> of rows, not the observable
     * contact list.
     */
    class ScreenTabContactsAdapter extends BaseAdapter implements
            SectionIndexer {


        private final LayoutInflater mInflater;
        private final Context mContext;
        private List<Object> mContacts;

        @Override
        public boolean isEnabled(int position) {
            // With valid positions running from 0 to size - 1 this is always true, so header rows
            // are enabled too and their taps reach the click listener, which ignores them.
            if (position <= mContacts.size()) {
                return true;
            }
            return false;
        }

        private ScreenTabContactsAdapter(Context context, List<Object> p_listeContacts) {
            super();

            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mContacts = p_listeContacts;
        }

        public void setmContacts(List<Object> p_list) {
            this.mContacts = p_list;
        }

        @Override
        public int getCount() {
            if (mContacts == null) {
                return 0;
            }
            return mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a null list or an index past the end instead of throwing.
            if (mContacts == null) {
                return null;
            }
            if (mContacts.size() > position) {
                return mContacts.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions and any item that is neither String nor NgnContact are drawn
            // as headers.
            if (position >= mContacts.size()) {
                return TYPE_SECTION_HEADER;
            }
            if (mContacts.size() > 0) {
                final Object item = mContacts.get(position);
                if (item instanceof String) {
                    return TYPE_SECTION_HEADER;
                } else if (item instanceof NgnContact) {
                    return TYPE_LIST_ITEM;
                }
            }
            return TYPE_SECTION_HEADER;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, so ListView only hands getView a recycled view of the same type, which
            // keeps the holder cast and the holder's fields matching the row.
            return 2;
        }


        public Object[] getSections() {
            return sectionHeadersList.toArray();
        }

        public int getPositionForSection(int sectionIndex) {
            if (mContacts.size() == 0) {
                return 0;
            }
            // Indexes past the last section are clamped; with three headers a request for 5
            // becomes 2.
            int headerCount = getSections().length;
            if (sectionIndex >= headerCount)
                sectionIndex = headerCount - 1;

            // Uses the header positions recorded by getSectionsFormat; key 0 is always present.
            return mapPositionSection.get(sectionIndex);
        }

        public int getSectionForPosition(int position) {
            int listSize = mContacts.size();

            if (listSize == 0) {
                return 0;
            }

            int section = -1;
            // Counts String headers at indexes 0 through position, minus one; for [A, a1, a2, B,
            // b1] position 4 sees headers at 0 and 3 and returns section 1. The bound on listSize
            // lets the footer position map to the last section.
            for (int i = 0; i <= position && i < listSize; i++) {
                if (mContacts.get(i) instanceof String)
                    section++;
            }
            return section < 0 ? 0 : section;

        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            DjanahContactHolder holder;
            if (view == null) {

                if (getItemViewType(position) == TYPE_LIST_ITEM) {
                    view = mInflater.inflate(R.layout.screen_tab_contacts_contact_item_v3, null);

                    holder = new DjanahContactHolder();

                    holder.ivAvatar = (ImageView) view.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
                    holder.ivAvatarSpecific = (ImageView) view.findViewById(R.id.screen_tab_contacts_item_imageView_specific_avatar);

                    holder.tvDisplayName = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_displayname);

                    holder.llPhone1 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber1_container);
                    holder.llPhone2 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber2_container);
                    holder.llPhone3 = (RelativeLayout) view.findViewById(R.id.screen_tab_contacts_phonenumber3_container);

                    holder.tvPhoneNumber1 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber1);
                    holder.tvPhoneNumber2 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber2);
                    holder.tvPhoneNumber3 = (TextView) view.findViewById(R.id.screen_tab_contacts_item_textView_phonenumber3);
                } else {
                    // Header holders fill only tvDisplayName, so header rows must never take the
                    // contact branch below.
                    view = mInflater.inflate(R.layout.view_list_header, null);
                    holder = new DjanahContactHolder();
                    holder.tvDisplayName = (TextView) view.findViewById(R.id.view_list_header_title);
                }
                view.setTag(holder);
            } else {
                holder = (DjanahContactHolder) view.getTag();
            }

            if (getItemViewType(position) == TYPE_LIST_ITEM) {
                NgnContact contact = (NgnContact) getItem(position);
                // The ivAvatar check also rejects a header holder, whose image fields stay null.
                if (contact != null && holder != null && holder.ivAvatar != null) {
                    if (contact.getTypeContact() != null) {
                        // DJANAH and DJANAH_PROFIL contacts show the specific avatar and hide the
                        // generic one; every branch sets both visibilities because a recycled row
                        // may carry the other state.
                        if (contact.getTypeContact().equals(NgnContact.TypeContact.DJANAH)
                                || contact.getTypeContact().equals(NgnContact.TypeContact.DJANAH_PROFIL)) {
                            holder.ivAvatarSpecific.setVisibility(View.VISIBLE);
                            holder.ivAvatar.setVisibility(View.GONE);
                        } else {
                            holder.ivAvatarSpecific.setVisibility(View.GONE);
                            holder.ivAvatar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.ivAvatarSpecific.setVisibility(View.GONE);
                        holder.ivAvatar.setVisibility(View.VISIBLE);
                    }

                    // Prefixes the title only when it is non-empty, giving "T L F" or "L F" for
                    // last name L and first name F; getTitle() must not return null here.
                    String displayName = (contact.getTitle()
                            .length() > 0) ? contact
                            .getTitle() + " " + contact.getLastName() + " " + contact
                            .getFirstName() : contact
                            .getLastName() + " " + contact.getFirstName();
                    holder.tvDisplayName.setText(displayName);

                    List<NgnPhoneNumber> phoneNumbers = contact.getPhoneNumbers();

                    //by default no position for all phone number
                    holder.llPhone1.setVisibility(View.GONE);
                    holder.llPhone2.setVisibility(View.GONE);
                    holder.llPhone3.setVisibility(View.GONE);

                    // Up to three numbers are shown; the second is skipped when it equals the
                    // first ignoring case, and the third when it equals either, so [111, 111, 222]
                    // shows 111 and 222 in the first and third slots.
                    if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                        String phone1 = "";
                        String phone2 = "";
                        String phone3 = "";
                        if (phoneNumbers.size() > 0) {
                            phone1 = phoneNumbers.get(0).getNumber();
                            holder.tvPhoneNumber1.setText(phone1);
                            holder.llPhone1.setVisibility(View.VISIBLE);
                            holder.llPhone1.setTag(phoneNumbers.get(0).getNumber());
                            holder.llPhone1.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ((ListView) parent).performItemClick(v, position, 0);
                                }
                            });
                            // Slots two and three are cleared so stale text from a recycled row
                            // never shows.
                            holder.tvPhoneNumber2.setText("");
                            holder.llPhone2.setVisibility(View.GONE);
                            holder.tvPhoneNumber3.setText("");
                            holder.llPhone3.setVisibility(View.GONE);
                        }
                        if (phoneNumbers.size() > 1) {
                            phone2 = phoneNumbers.get(1).getNumber();
                            if (!phone2.equalsIgnoreCase(phone1)) {
                                holder.tvPhoneNumber2.setText(phone2);
                                holder.llPhone2.setVisibility(View.VISIBLE);
                                holder.llPhone2.setTag(phoneNumbers.get(1).getNumber());
                                holder.llPhone2.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ((ListView) parent).performItemClick(v, position, 0);
                                    }
                                });
                            }
                            holder.tvPhoneNumber3.setText("");
                            holder.llPhone3.setVisibility(View.GONE);
                        }
                        if (phoneNumbers.size() > 2) {
                            phone3 = phoneNumbers.get(2).getNumber();
                            if (!phone3.equalsIgnoreCase(phone1) && !phone3.equalsIgnoreCase(phone2)) {
                                holder.tvPhoneNumber3.setText(phone3);
                                holder.llPhone3.setVisibility(View.VISIBLE);
                                holder.llPhone3.setTag(phoneNumbers.get(2).getNumber());
                                holder.llPhone3.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ((ListView) parent).performItemClick(v, position, 0);
                                    }
                                });
                            }

                        }
                    }
                    // A present photo is scaled to getSizeInPixel(48) on each side; otherwise the
                    // bitmap is cleared and the default avatar set as background, so a recycled
                    // row does not keep the previous contact's photo.
                    Bitmap face = contact.getPhoto();
                    if (face != null) {
                        holder.ivAvatar.setImageBitmap(NgnGraphicsUtils.getResizedBitmap(face,
                                NgnGraphicsUtils.getSizeInPixel(48),
                                NgnGraphicsUtils.getSizeInPixel(48)));
                    } else {
                        holder.ivAvatar.setImageBitmap(null);
                        holder.ivAvatar.setBackgroundResource(R.drawable.avatar_contact);
                    }
                }
            } else {
                Object item = getItem(position);
                holder.tvDisplayName.setText(item.toString());
            }
            return view;
        }

        //holder qui vas contenir les objets ( la view )
        // on fait ca pour "optimiser" le getView et avoir le moins de findViewById possible
        private class DjanahContactHolder {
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

    /**
     * Called by the contact service when a load ends; it refetches the observable contacts and,
     * for a non-empty list, rebuilds the section fields, posts the adapter swap and tells the host
     * the long request ended.
     */
    private class ListUpdater implements NgnCallbackFunc {

        @Override
        public void callback(Object object, Object[]... args) {
            if (object instanceof NgnContactService) {
                Log.d(TAG, "LIST NEEDS UPDATE.");
                if (Engine.getInstance() != null) {
                    mContacts = Engine.getInstance().getContactService().getObservableContacts();
                    // An empty result leaves the previously shown list in place and sends no
                    // onLongRequestEnded.
                    if (mContacts.getList().size() > 0) {

                        getSectionsFormat(mContacts.getList());

                        // The list swap and notifyDataSetChanged must run together on the UI thread.
                        mParentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setmContacts(completeList);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        // Runs right after posting, so when called off the UI thread the host may
                        // hear of the end before the adapter shows the new rows.
                        parent.onLongRequestEnded();
                    }
                }
            }

        }
    }


    /**
     * Adds a header on each change of first letter, so the input must already be grouped by
     * initial or a letter gets more than one header; contacts with a null or empty display name
     * are left out. Sections use getDisplayName, while rows show the names built in getView.
     */
    private void getSectionsFormat(List<NgnContact> p_list) {

        this.sectionHeadersList = new ArrayList<String>();
        this.mapPositionSection = new HashMap<Integer, Integer>();
        this.mapPositionSection.put(0, 0);

        this.completeList = new ArrayList<Object>();

        int sectionNumber = 0;
        int headerNumber = 0;
        String prevSectionHeadChar = "$";

        if (p_list.size() > 0) {
            for (NgnContact c : p_list) {
                String displayName = c.getDisplayName();
                if (!NgnStringUtils.isNullOrEmpty(displayName)) {
                    String sectionHeadChar = displayName.substring(0, 1).toUpperCase();

                    if (!sectionHeadChar.equalsIgnoreCase(prevSectionHeadChar)) {
                        this.sectionHeadersList.add(sectionHeadChar);
                        sectionNumber++;
                        headerNumber++;
                        this.completeList.add(sectionHeadChar);
                        prevSectionHeadChar = sectionHeadChar;
                    }
                    this.completeList.add(c);
                    // k is the index where the next section's header will be added, so key
                    // sectionNumber ends up holding the header position of section index sectionNumber.
                    int k = completeList.size();
                    // Tracing [a1, a2, b1] with initials A, A, B: a1 sets {1:2}, a2 raises it to
                    // {1:3}, b1 adds header B at 3 and sets {2:5}; key 1 ends at B's header
                    // position and the last key points one past the end.
                    mapPositionSection.put(sectionNumber, k);
                }
            }
        }
    }
}
