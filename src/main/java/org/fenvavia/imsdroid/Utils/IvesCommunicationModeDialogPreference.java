/*
 * Shows a dialog listing communication modes and saves the one the user picks as a string
 * preference. The mode codes come from a JSON array stored in the configuration service.
 * onCreateDialogView rebuilds the list each time the dialog opens: each code becomes a
 * ModeCommunication whose display text is the first entry of the matching string array resource,
 * or the code itself when there is none. The inner adapter draws the rows and records clicks into
 * selectedComp. onDialogClosed persists that value and shows it as the summary, through the same
 * resource lookup, only when the user confirms.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvesCommunicationModeDialogPreference extends DialogPreference {
	private static String TAG = IvesCommunicationModeDialogPreference.class.getCanonicalName();
	
	private Context mContext;
	final private INgnConfigurationService mConfigurationService;
	
	private CustomAdapter adapter;
	private ArrayList<ModeCommunication> myList;
	private ListView listView;	
	private View layout;
	/**
	 * Holds the code of the mode last clicked, or the persisted value; this code is what gets
	 * saved, not its display label.
	 */
	private String selectedComp;
	private JSONObject jsonObjectListeImagesCompetences;
	
	public IvesCommunicationModeDialogPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
		mConfigurationService = ((Engine)Engine.getInstance()).getConfigurationService();
    }

	@Override
	protected View onCreateDialogView() {
		try {
			 Log.d(TAG, "onCreateDialogView");
			 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 layout = inflater.inflate(R.layout.layout_communication_mode_dialog_preference, null);
			 listView = (ListView) layout.findViewById(R.id.ives_communication_mode_dialog_preference_listview);			

			// The key holds a JSON array of mode codes written by another class. When nothing is
			// stored, the default "[]" gives an empty list rather than an error.
			String competenceList = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", "[]");
			JSONArray jsonArrayCompetenceList = new JSONArray(competenceList);

			/* Rebuild myList (competences affichees) */
			myList = new ArrayList<>();
			for (int i = 0; i < jsonArrayCompetenceList.length(); i++) {
				String modeComCourant = jsonArrayCompetenceList.get(i).toString();
				String[] modeComDisplay;

                // read from res/values/settings_array.xml
				int competenceId = DrawableUtils.getArray(mContext, modeComCourant);
				// A code with no matching array resource makes getStringArray throw, so the lookup
				// falls back to an empty array and the row then shows the raw code.
				try{
					modeComDisplay = mContext.getApplicationContext().getResources().getStringArray(competenceId);
				} catch(Exception e){
					Log.e(TAG, "onCreateDialogView: Unable to find matching array in /res/values/settings_array.xml. modeComCourant=" + modeComCourant);
					modeComDisplay = new String[0];

				}

				String libelle = "";
				// Example: if the array found for the code starts with "Label", the row reads
				// "Label"; if the code "X" has no array, the row reads "X".
				if (modeComDisplay.length>0) {					
					libelle = modeComDisplay[0];
				}
				else {					
					libelle = modeComCourant;
				}
				
				// The raw code goes in libelle and the display text in libelleDetaille; clicks and
				// getItemPosition use the former and getView shows the latter. Both image ids are
				// the same "empty" drawable and the flag is false.
				ModeCommunication item = new ModeCommunication(DrawableUtils.getDrawable(mContext, "empty"), 
						DrawableUtils.getDrawable(mContext, "empty"), 
						modeComCourant,
						libelle,
						false);				
						
				myList.add(item);				
			}		
			
			adapter = new CustomAdapter(mContext, myList);
			listView.setAdapter(adapter);
			
			// The adapter doubles as the click listener, so a click only updates selectedComp;
			// nothing is persisted until the dialog closes with a positive result.
			listView.setOnItemClickListener(adapter);			
			
		} catch (JSONException e) {
			// Parsing can only fail after the layout is inflated, so a malformed list still
			// returns the dialog view, with an empty list.
			Log.e(TAG, "Error parsing JSON : " + e.toString());
		}
		return layout;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore, the persisted string is read with the current selectedComp as fallback.
		// Otherwise the XML default (from onGetDefaultValue), or an empty string when there is
		// none, is stored at once through setSelectedComp.
		if (restore) {
			setSelectedComp(getPersistedString(selectedComp));
		}
		else {
			setSelectedComp(defaultValue != null ? defaultValue.toString() : "");
		}
	}
	
	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);

		/* Recherche de derniere competence enregistree dans les shared preferences */
		String competenceEnregistree = getSharedPreferences().getString("settings_communication_mode","");
		if (competenceEnregistree.length()>0){
			Log.d(TAG, "Competence enregistree en Shared Preferences: " + competenceEnregistree);
			
			// myList is null only when onCreateDialogView has not built it; a code absent from the
			// list leaves no row checked.
			if (myList!=null) {
				int position = getItemPosition(competenceEnregistree);
				if (position >= 0) {
					listView.setItemChecked(position, true);
				}
			}
		}
	}
	
	/**
	 * Linear search comparing codes case-insensitively; returns the first match, or -1 when none
	 * matches.
	 */
	private int getItemPosition(String p_item) {
		
		for (int i=0; i<myList.size(); i++) {
			if (myList.get(i).getLibelle().equalsIgnoreCase(p_item)) {
				return i;
			}
		}		
		return -1;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);			
		if (positiveResult) {
			Log.d(TAG, "onDialogClosed selectedComp: " + selectedComp);

			// The summary receives the code; the overridden setSummary converts it into its
			// display label.
			setSummary(selectedComp);

			if (shouldPersist()){
				Log.d(TAG, "positiveResult && shouldPersist");

				// Re-assigns the same value so that persistString writes it.
				setSelectedComp(selectedComp);
			}
		}
	}
	
	public String getSelectedComp()
	{
		return selectedComp;
	}
	
	public void setSelectedComp(String value)
	{
		// Every call stores the value in memory and persists it at once; persistString does
		// nothing when persistence is disabled.
		selectedComp = value;
		persistString(value);
	}

	/* Customize prefered display according to res/values/settings_array.xml */
	@Override
	public void setSummary(CharSequence summary) {

		String[] summaryDisplay;
		// Same lookup as the list rows: if the text names an array resource, its first entry
		// becomes the summary; otherwise the text passed in is shown unchanged.
		int competenceId = DrawableUtils.getArray(mContext, summary.toString());
		try{
			summaryDisplay = mContext.getApplicationContext().getResources().getStringArray(competenceId);
		} catch(Exception e){
			Log.e(TAG, "setSummary: Unable to find matching array in /res/values/settings_array.xml. summary=" + summary);
			summaryDisplay = new String[0];
		}

		if (summaryDisplay.length>0) {
			Log.d(TAG, "setSummary: " + summary + " display: " + summaryDisplay[0]);
			summary = summaryDisplay[0];
		}

		super.setSummary(summary);
	}

	/**
	 * One row of the list: libelle holds the mode code and libelleDetaille the text shown to the
	 * user.
	 */
	public class ModeCommunication {
									
		private int imageUserId;		
		private int imageInterpreterId;					
		private String libelle;
		private String libelleDetaille;
		private boolean imageDisponible;
									
		public ModeCommunication(int p_imageUserId, 
								 int p_imageInterpreterId,					 
								 String p_libelle, 
								 String p_libelleDetaille, 
								 boolean p_imageDisponible) {			
			super();
				
			this.imageUserId = p_imageUserId;			
			this.imageInterpreterId = p_imageInterpreterId;						
			this.libelle = p_libelle;
			this.libelleDetaille = p_libelleDetaille;
			this.imageDisponible = p_imageDisponible;
		}			

		public int getImageUserId() {
			return imageUserId;
		}

		public int getImageInterpreterId() {
			return imageInterpreterId;
		}
		
		public String getLibelle() {
			return libelle;
		}	

		public String getLibelleDetaille() {
			return libelleDetaille;
		}	

		public boolean isImageDisponible() {
			return imageDisponible;
		}	
	}	
	
	private class CustomAdapter extends BaseAdapter implements ListView.OnItemClickListener {
						
		/**
		 * Replaced in the constructor by the outer class's list itself, so the adapter and the
		 * preference share the same rows.
		 */
		ArrayList<ModeCommunication> myList = new ArrayList<>();
		private Context context;
		private final LayoutInflater mInflater;
		
		public CustomAdapter(Context p_context, ArrayList<ModeCommunication> p_list) { 
			this.context = p_context; 
			this.myList = p_list;							
			
			mInflater = LayoutInflater.from(p_context);		
		}
		
		public int getCount() { 
			return myList.size(); 
		} 

		public Object getItem(int position) { 
			return myList.get(position); 		
		}
		
		public long getItemId(int position) { 
			// ModeCommunication does not override equals, so indexOf matches by identity and
			// returns the position, as long as each row object appears once.
			return myList.indexOf(getItem(position)); 		
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 

			MyViewHolder mViewHolder;

			// Recycles row views: a row is inflated and its TextView cached in a holder tag only
			// when Android passes no view to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_layout_communication_mode_dialog_preference, null);

				mViewHolder = new MyViewHolder();								
				mViewHolder.textViewLibelle = (TextView) convertView.findViewById(R.id.layout_communication_mode_dialog_preference_textView);								

				convertView.setTag(mViewHolder);
							
			} else {
				mViewHolder = (MyViewHolder) convertView.getTag();							
			} 

			// on recupere le modecom courant
			ModeCommunication currentListData = (ModeCommunication) getItem(position);

			// on assigne toutes les valeurs aux objets	
			mViewHolder.textViewLibelle.setText(currentListData.getLibelleDetaille());				

			return convertView; 
		} 									
		
		private class MyViewHolder {												
			TextView textViewLibelle;			
		}	
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Stores the code of the clicked row, not its label, in the outer selectedComp field.
			selectedComp = myList.get(position).getLibelle();
			Log.d(TAG, "Item clique: " + selectedComp);
		}
	}	
}
