/*
 * Shows one recipe's details. onActivityCreated loads an ad, reads the "ids" argument and starts a
 * GetData background request. The JSON reply fills the String fields, and onPostExecute writes
 * them into the text views, the nutrition dialog, the share intent and the image list. The
 * favorite button re-runs the same request with an extra parameter, and the store button saves
 * whatever the fields hold at click time into DatabaseHandler. Each request shows a ProgressDialog
 * kept in the dialog field, which onPostExecute dismisses; a failed request offers Exit or Retry.
 */
package com.fenvirix.vegetarianrecipes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsFragment extends Fragment {

	private Button btnstore;
	Lazyimg adapter;
	/**
	 * Recipe values written by GetData.doInBackground on each fetch; onPostExecute later rewrites
	 * ingradiants and description in place. ids is the escaped recipe id used in every request
	 * URL.
	 */
	String name,imageurl,tduration,description,ingradiants,ids,favstatus,servings,calories,nutritionalfacts;
	/**
	 * Results of splitting name and imageurl on "xstream", handed to Lazyimg as parallel arrays.
	 */
	String[] mname,mimageurl;
	private ProgressDialog dialog;
	Button btnfav,btnshare;
	DatabaseHandler db;
	ListView list;
	/**
	 * Static, so every instance shares the last loaded fonts; each stays null until its init
	 * method succeeds.
	 */
	private static Typeface typeFace = null;
	private static Typeface iowanTypeFace = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		 return inflater.inflate(R.layout.fragment_details, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/**
		 * displaying ads
		 */
		AdView adView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		/**** end of displaying ads *******/
		
		db = new DatabaseHandler(getActivity());
		// The buttons are looked up in the activity's view tree, not in this fragment's own view.
		btnfav=(Button) getActivity().findViewById(R.id.Button1);
		btnshare=(Button) getActivity().findViewById(R.id.sharebutton);
		btnstore = (Button) getActivity().findViewById(R.id.btnstore);
		
		ids=getArguments().getString("ids");
		// Spaces become %20 and hyphens become %27 before ids is put into the query string;
		// btnstore later parses this escaped value.
		ids = ids.replace(" ", "%20");
		ids = ids.replace("-", "%27");
		
		initTypeFace(getActivity());
		initIowanTypeFace(getActivity());
		
		/**
		 * click on add to favorites button
		 */
		btnfav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Same endpoint and parameters as loadingPopup plus the fav parameter. The reply
				// is parsed the same way, so it refreshes every field and the favorite icon.
				GetData obj=new GetData();
				dialog=ProgressDialog.show(getActivity(), "", "Please wait...", true);
				String deviceIMEI = Settings.Secure.getString(getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
				String urls="http://recipeserver.example/recipes/recipebook/detailsdisplay.php?id="+ids+"&imei="+deviceIMEI+"&fav=rowan";
				obj.execute(urls);
			}
		});
		
		/**
		 * storing recipes on local database
		 */
		btnstore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
							// Integer.parseInt throws unless ids is all digits, for example after
							// a hyphen became %27. The saved values are those present at click
							// time: null before the first successful fetch, and after display the
							// ingredients and directions hold their converted text.
							int recipeid=Integer.parseInt(ids);
							db.addContact(new Contact(recipeid,name,imageurl,tduration,
									ingradiants,description,servings,calories,nutritionalfacts));
							Toast.makeText(getActivity(), "Recipe Saved", Toast.LENGTH_LONG).show();
					}
		});
		
		// Runs after the listeners are attached, so the buttons are wired before the first reply
		// arrives.
		loadingPopup();
	}
	
	/**
	 * displaying loading popup and requesting recipe details
	 */
	private void loadingPopup() {
		GetData obj=new GetData();
		// Stored in the shared dialog field, which onPostExecute dismisses.
		dialog=ProgressDialog.show(getActivity(), "", "Loading recipe details...", true);
		String deviceIMEI = Settings.Secure.getString(getActivity().getContentResolver(),
			Settings.Secure.ANDROID_ID);
		String urls="http://recipeserver.example/recipes/recipebook/detailsdisplay.php?id="+ids+"&imei="+deviceIMEI;
		obj.execute(urls);
	}
	
	public void onDestroy() {
		// list and adapter are assigned together in onPostExecute, so list is non-null whenever
		// adapter is.
		if(adapter!=null) {
			list.setAdapter(null);
		}
	  super.onDestroy();
	}
	
	
	/**
     * receiving json document and getting data from json document
     */
	public class GetData extends AsyncTask<String, Void, String> {

		/**
		 * Returns "" on success and null on any failure, because onPostExecute branches on null.
		 * Results go into the outer fragment's fields instead of the return value; AsyncTask makes
		 * these writes visible when onPostExecute runs on the UI thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			BufferedReader reader = null;
	        HttpClient httpClient = new DefaultHttpClient();
	        try { 
	            URI website=new URI(params[0]);
	            HttpGet request = new HttpGet();
	            request.setURI(website);
	            HttpResponse response = httpClient.execute(request);
	            InputStream content = response.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
				
				// Lines are appended without their line breaks. That does not matter for JSON,
				// because newlines are only whitespace between tokens there.
				StringBuffer sb = new StringBuffer("");
				String line = "";
	            while ((line = reader.readLine()) != null) {
	            	 sb.append(line);
	            }
				reader.close();
				String result = sb.toString();
				
				JSONObject fulldata=new JSONObject(result);
				// A missing "data" key or a non-array value throws, and the generic catch turns
				// that into a null result.
				JSONArray recipedata= (JSONArray) fulldata.get("data");
					
				// Reset before the loop so a retry or favorite refresh does not append to the
				// previous values. A failure partway through the loop leaves partly built fields
				// while returning null.
				name="";
				imageurl="";
				description="";
				ingradiants="";
				tduration="";
				favstatus="";
				servings="";
				calories="";
				nutritionalfacts="";
				
				// Values from every element of "data" are concatenated with no separator. With one
				// element each field is just that element's value; with two names "A" and "B",
				// name becomes "AB".
				for(int j=0;j<recipedata.length();j++) {
					JSONObject sobj=(JSONObject) recipedata.get(j);
					// The casts throw ClassCastException for non-string values, and so do missing
					// keys with JSONException; the last catch turns both into null.
					favstatus=favstatus+(String) sobj.get("fav");
					name=name+(String) sobj.get("name");
					imageurl=imageurl+(String) sobj.get("imageurl");
					description=description+(String) sobj.get("description");
					ingradiants=ingradiants+(String) sobj.get("ingradiants");
					tduration=tduration+(String) sobj.get("tduration");
					servings=servings+(String) sobj.get("servings");
					calories=calories+(String) sobj.get("calories");
					nutritionalfacts=nutritionalfacts+(String) sobj.get("nutritionalfacts");
				}
				
				// Rewrites the size tokens in the image URL. For example, "...w_266,h_182..."
				// becomes "...w_615,h_460...". None of these patterns holds regex metacharacters,
				// so replaceAll acts as a plain replace.
				imageurl=imageurl.replaceAll("width=266", "width=615");
				imageurl=imageurl.replaceAll("height=182", "height=460");
				imageurl=imageurl.replaceAll("w_266", "w_615");
				imageurl=imageurl.replaceAll("h_182", "h_460");
				
			} catch(URISyntaxException e) {
				e.printStackTrace();
				return null;
			}
			catch (ClientProtocolException e){
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				e.printStackTrace(); 
				return null;
			} catch (Exception e) {
				return null;
			} finally {
				// Runs on both success and failure. The reader may already be closed from the try
				// block, and a second close failure is ignored.
				httpClient.getConnectionManager().shutdown();
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			return "";
	    }

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		    try {
		        // Guarded because the dialog's window may already be gone, for example after the
		        // activity was torn down.
		        dialog.dismiss(); 
		    } catch (Exception e) {
		        Log.e(e.getClass().getName(), e.getMessage(), e);
		    }
		    
		    // A null view means the fragment's view is gone, so there is nothing to fill and no
		    // dialog is shown.
		    if(getView()==null) {
		    	return;
		    }
		    
		    if(result==null)
		    {
		    	new AlertDialog.Builder(getActivity())
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setMessage("\n    Connection Error..!\n")
	            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which)
	                {
	                    getActivity().finish();    
	                }
	               
	            })
	            .setNegativeButton("Retry", new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialoga, int which) {

	                	 try {
	     		        // Dismisses the dialog already dismissed above before replacing the field
	     		        // with a new one. The retry uses the plain loadingPopup URL, without the
	     		        // fav parameter.
	     		        dialog.dismiss(); 
	     		    } catch (Exception e) {
	     		        Log.e(e.getClass().getName(), e.getMessage(), e);
	     		    }
	                	 
	                	GetData obj=new GetData();
	         			dialog=ProgressDialog.show(getActivity(), "", "Loading recipe details...", true);
	         			String deviceIMEI = Settings.Secure.getString(getActivity().getContentResolver(),
	         				Settings.Secure.ANDROID_ID);
	         			String urls="http://recipeserver.example/recipes/recipebook/detailsdisplay.php?id="+ids+"&imei="+deviceIMEI;
	         			obj.execute(urls);
	                }
	            })
	            .show();
		    }
		    else
		    {
		    
		    	// Only name and imageurl are split into arrays; the other fields are used as whole
		    	// strings.
		    	mname=name.split("xstream");
		    	mimageurl=imageurl.split("xstream");
			 
			    // An empty favstatus gets the favr drawable and "f" gets favrg. Any other value,
			    // including concatenated values from several elements, leaves the background
			    // unchanged.
			    if(favstatus.equals("")) {
			    	btnfav.setBackgroundResource(R.drawable.favr);
			    } else if(favstatus.equals("f")) {
				    btnfav.setBackgroundResource(R.drawable.favrg);
			    }
			    
			    /**
			     * setting values for textviews
			     */
			    
			    TextView tservings = (TextView) getView().findViewById(R.id.sertext);
			    tservings.setText(servings);

			    TextView tcalories = (TextView) getView().findViewById(R.id.caltext);
			    tcalories.setText(calories);
			    
			    
			    TextView tservings2 = (TextView) getView().findViewById(R.id.sertext2);
			    tservings2.setText("SERVINGS");
			    
			    TextView tcalories2 = (TextView) getView().findViewById(R.id.caltext2);
			    tcalories2.setText("CALORIES");
			    
			    //applying images inside linear layouts
			    ImageView img1=(ImageView)getActivity().findViewById(R.id.imageView1);
			    img1.setImageResource(R.drawable.calory);
			    
			    ImageView img2=(ImageView)getActivity().findViewById(R.id.imageView2);
			    img2.setImageResource(R.drawable.serves);
			    
			    //dialog showing nutritional facts
			    final String[] nutritionalfactstr=nutritionalfacts.split("<br>");
			    
			    LinearLayout nutfacts = (LinearLayout)getActivity().findViewById(R.id.nutfacts);
			    nutfacts.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// A new dialog is built on every click from the nutritionalfactstr
							// captured when this listener was set.
							final Dialog nutdialog = new Dialog(getActivity());
							nutdialog.setContentView(R.layout.custom_alertbox);
							nutdialog.setTitle("Nutritional Facts");
							// set the custom dialog components
 
							try {
								
							    TextView item1 = (TextView) nutdialog.findViewById(R.id.item1);
								item1.setTypeface(typeFace);
								item1.setText("Total Fat");
								
								TextView titem1 = (TextView) nutdialog.findViewById(R.id.titem1);
								titem1.setTypeface(typeFace);
								titem1.setText(nutritionalfactstr[0]);
								
								TextView item2 = (TextView) nutdialog.findViewById(R.id.item2);
								item2.setTypeface(typeFace);
								item2.setText("Saturated Fat");
								
								TextView titem2 = (TextView) nutdialog.findViewById(R.id.titem2);
								titem2.setText(nutritionalfactstr[1]);
								titem2.setTypeface(typeFace);
								
								TextView item3 = (TextView) nutdialog.findViewById(R.id.item3);
								item3.setTypeface(typeFace);
								item3.setText("Cholesterol");
								
								TextView titem3 = (TextView) nutdialog.findViewById(R.id.titem3);
								titem3.setText(nutritionalfactstr[2]);
								titem3.setTypeface(typeFace);
								
								TextView item4 = (TextView) nutdialog.findViewById(R.id.item4);
								item4.setTypeface(typeFace);
								item4.setText("Sodium");
								
								TextView titem4 = (TextView) nutdialog.findViewById(R.id.titem4);
								titem4.setText(nutritionalfactstr[3]);
								titem4.setTypeface(typeFace);
								
								TextView item5 = (TextView) nutdialog.findViewById(R.id.item5);
								item5.setTypeface(typeFace);
								item5.setText("Total Carbohydrate");
								
								TextView titem5 = (TextView) nutdialog.findViewById(R.id.titem5);
								titem5.setText(nutritionalfactstr[4]);
								titem5.setTypeface(typeFace);
								
								TextView item6 = (TextView) nutdialog.findViewById(R.id.item6);
								item6.setTypeface(typeFace);
								item6.setText("Dietary Fiber");
								
								TextView titem6 = (TextView) nutdialog.findViewById(R.id.titem6);
								titem6.setText(nutritionalfactstr[5]);
								titem6.setTypeface(typeFace);
								
								TextView item7 = (TextView) nutdialog.findViewById(R.id.item7);
								item7.setTypeface(typeFace);
								item7.setText("Sugars");
								
								TextView titem7 = (TextView) nutdialog.findViewById(R.id.titem7);
								titem7.setText(nutritionalfactstr[6]);
								titem7.setTypeface(typeFace);
								
								TextView item8 = (TextView) nutdialog.findViewById(R.id.item8);
								item8.setTypeface(typeFace);
								item8.setText("Protein");
								
								TextView titem8 = (TextView) nutdialog.findViewById(R.id.titem8);
								titem8.setText(nutritionalfactstr[7]);
								titem8.setTypeface(typeFace);
								
							} catch(Exception ex) {
								
							}
							
							nutdialog.show();
						}
				});

			    //section headings
			    TextView ting = (TextView) getView().findViewById(R.id.textView4);
			    ting.setText("Ingredients");
			    ting.setTypeface(typeFace);
			    ting.setTextColor(Color.parseColor("#210B61")); 
			    ting.setBackgroundColor(Color.parseColor("#DDDDDD"));
			    ting.setTextSize(25);
			    
			    TextView tpre = (TextView) getView().findViewById(R.id.textView5);
			    tpre.setText("Directions for Preparation");
			    tpre.setTypeface(typeFace);
			    tpre.setTextColor(Color.parseColor("#210B61")); 
			    tpre.setBackgroundColor(Color.parseColor("#DDDDDD"));
			    tpre.setTextSize(25);
			    
			    //showing cooking time
			    if(!tduration.equals("")) {
				    TextView ttduration = (TextView) getView().findViewById(R.id.textView1);
				    ttduration.setText(tduration.toUpperCase());
				    ttduration.setTypeface(iowanTypeFace,Typeface.BOLD);
				    ttduration.setTextColor(Color.parseColor("#FFFFFF"));
				    ttduration.setTextSize(13);
			    }

			    //recipe ingredients
			    TextView tingradiants = (TextView) getView().findViewById(R.id.textView2);
			    // Only these four spellings of the break tag become blank lines, and other tags
			    // pass through unchanged. For example, "1 cup<br>2 eggs" becomes "1 cup", a blank
			    // line, then "2 eggs". The field itself is overwritten, so sharing and storing
			    // later use this converted text.
			    ingradiants=ingradiants.replaceAll("<br>", "\n\n");
			    ingradiants=ingradiants.replaceAll("<br >", "\n\n");
			    ingradiants=ingradiants.replaceAll("<BR>", "\n\n");
			    ingradiants=ingradiants.replaceAll("<BR >", "\n\n");
			    ingradiants=ingradiants.replaceAll("&#34;", "\"");
			    ingradiants=ingradiants.replaceAll("&#39;", "'");
			    // Each &#174; entity becomes a single space.
			    ingradiants=ingradiants.replaceAll("&#174;", " ");
			    tingradiants.setText(ingradiants);
			    tingradiants.setTypeface(typeFace);
			    tingradiants.setTextColor(Color.parseColor("#000000"));
			    tingradiants.setTextSize(20);
			    
			    //recipe directions
			    TextView tdescription = (TextView) getView().findViewById(R.id.textView3);
			    // Same conversions as the ingredients, applied to the directions text.
			    description=description.replaceAll("<br>", "\n\n");
			    description=description.replaceAll("<br >", "\n\n");
			    description=description.replaceAll("<BR>", "\n\n");
			    description=description.replaceAll("<BR >", "\n\n");
			    description=description.replaceAll("&#34;", "\"");
			    description=description.replaceAll("&#39;", "'");
			    description=description.replaceAll("&#174;", " ");
			    tdescription.setText(description);
			    tdescription.setTypeface(iowanTypeFace);
			    tdescription.setTextSize(20);
			    
			    //assigning background for share button
			    btnshare.setBackgroundResource(R.drawable.sharebtn);
			    
			    //sharing recipe details
                btnshare.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				    	sharingIntent.setType("text/plain");
				    	
				    	// Built at click time from the current fields, so it reflects the most
				    	// recent fetch and the text conversions above.
				    	String shareBody = name+"\n_________________________________\n\n\n"
				    			+ "INGREDIANTS\n_________________________________\n\n"+ingradiants
				    			+"\n\nDIRECTIONS\n_________________________________\n\n"+description
				    			+"\n_________________________________\n\n"+"Find more interesting recipes at : https://play.google.com/store/apps/details?id=com.endless.cookbook";
				    	
				    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				    	startActivity(Intent.createChooser(sharingIntent, "Share via"));
					}
				});
			    
			    /**
				 * displaying recipe images
				 */
	            list = (ListView) getView().findViewById(R.id.list);
	    		// Gets the split image URL and name arrays. Setting the adapter here also makes
	    		// onDestroy detach it from list.
	    		adapter=new Lazyimg(getActivity(), mimageurl, mname);
	    		list.setAdapter(adapter);	
   	    	
		    }
		    
		}
	}
	
	/**
	 * Fills the static typeFace from the assets. On failure the trace is printed and the field
	 * keeps its previous value, which is null on the first call.
	 */
	public static void initTypeFace(Context context) {
		
		/**
		 * changing font
		 */
	      try
	      {
	        typeFace = Typeface.createFromAsset(context.getAssets(), "Nexa_Light.otf");
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	    
	    /**
	     * Same as initTypeFace but for iowanTypeFace, which is used for the cooking time and the
	     * directions text.
	     */
	    public static void initIowanTypeFace(Context context){
	      try
	      {
	        iowanTypeFace = Typeface.createFromAsset(context.getAssets(), "iowan.ttf");
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	}
	
	

}
