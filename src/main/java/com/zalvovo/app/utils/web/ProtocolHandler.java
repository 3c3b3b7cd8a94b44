package com.zalvovo.app.utils.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * main handling for ZalvoVo protocols
 * 
 */
public class ProtocolHandler
{
	/*
	 * TYPES
	 */

	public enum Protocol
	{
		ADDR_CONTACT("addr:contact"), // contact protocol
		METADATA("metadata"), // ZalvoVo metadata manipulation
		ZALVOVO("zalvovo"), // general ZalvoVo java script functions
		HOME("home"), // returns to the home screen
		sam("sam"), sam_get("samget"), // sam protocols
		sync("sync"), // general sync function
		tel("tel:"), // opens the number in the dialer
		TICKET("ticket"); // get the alfresco ticket for a webview
		String protocol;

		Protocol(String protocol)
		{
			this.protocol = protocol;
		}

		public String getProtocol()
		{
			return protocol;
		}
	};

	/*
	 * STATIC
	 */

	private static final String TAG = ProtocolHandler.class.getSimpleName();

	private static final class InstanceHolder
	{
		static final ProtocolHandler instance = Reflection.newInstance(App.getInstance(), ProtocolHandler.class);
	}

	public static ProtocolHandler getInstance()
	{
		return InstanceHolder.instance;
	}

	/*
	 * METHODS
	 */

	protected ProtocolHandler()
	{
	}

	/**
	 * hand a protocol to the handling methods
	 * 
	 * @param url
	 *            the protocol url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the fragment context
	 * @param listener
	 *            the webview listener
	 * @return true if handled, else false
	 */
	protected boolean handleProtocol(String url, WebView webview, final MasterFragment fragment,
			CustomWebViewClient.WebViewClientListener listener)
	{
		try
		{

			// correct wrong protocol
			if (url.startsWith("baseUrl"))
			{
				url = url.replace("baseUrl", "");
			}

			try
			{
				// replace encoded quotes with real quotes
				if (url.contains("%22"))
				{
					url = url.replace("%22", "\"");
				}
				// replace special character urlsave; a '+' stays one (tel:+49..., mailto:a+b@...)
				url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");

			} catch (UnsupportedEncodingException e)
			{
				CustomLog.e(TAG, e.getMessage());
				return false;
			} catch (Exception e)
			{
				CustomLog.e(TAG, e.getMessage());
				return true;
			}

			// fetch the protocol out of the URL.
			URL parsedURL = new URL(null, url, new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL u) throws IOException
				{
					return null;
				}
			});

			boolean handled = false;

			// handle a mail first with the right api
			if (MailTo.isMailTo(parsedURL.toString()))
			{
				return handleMail(parsedURL.toString(), webview, fragment);
			}

			// check for the right protocol entry
			for (Protocol protocol : Protocol.values())
			{
				if (protocol.getProtocol().contains(parsedURL.getProtocol()))
				{

					// now handle all different protocols

					handled = false;
					switch (protocol)
					{
					case ADDR_CONTACT:
						handled = handleContact();
						break;
					case METADATA:
						handled = handleMetadata(parsedURL, webview, fragment, listener);
						break;
					case sam:
						handled = handleSam(parsedURL, webview, fragment, listener);
						break;
					case sam_get:
						handled = handleSamGet(parsedURL, webview, fragment, listener);
						break;
					case ZALVOVO:
						handled = handleScript(parsedURL, webview, fragment, listener);
						break;
					case HOME:
						handled = handleHome(parsedURL, fragment);
						break;
					case sync:
						handled = handleSync(parsedURL, webview, fragment);
						if (handled)
							return true; // stop any further processing once the sync is started
						break;
					case tel:
						handled = handleTel(parsedURL.toString(), fragment);
						break;
					case TICKET:
						handled = handleTicket(parsedURL.toString(), webview, fragment);
						break;
					default:
						break;

					}

					// check if any of the parameters should execute further functions
					goBackIfRequested(parsedURL, fragment);
					goHomeIfRequested(parsedURL, fragment);

					return handled;
				}
			}

		} catch (MalformedURLException e)
		{
			CustomLog.e(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * handles a metadata protocol call
	 * 
	 * @param url
	 *            the parsed url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the fragment parent
	 * @param listener
	 *            the web listener
	 * @return true
	 */
	protected boolean handleMetadata(URL url, final WebView webview, final MasterFragment fragment,
			CustomWebViewClient.WebViewClientListener listener)
	{
		try
		{
			// get the resource from the URL

			Metadata metadata = null;
			String sourceXmlPath = null;

			// json query -> get from link
			if (url.toString().contains("json"))
			{

				String query = URLDecoder.decode(url.getQuery(), "UTF-8");
				JSONObject jobj = JSONUtils.extractJson(query);
				metadata = ContentProvider.getMetadata(fragment.context, jobj.getString("path"),
						jobj.getString("cm:name"));
				sourceXmlPath = FileUtils
						.newFileString(SystemInfo.getRootUrl(), jobj.getString("path"), jobj.getString("cm:name"));
			} else
			{ // get from file system
				String path = url.getPath();
				if (path == null)
					return true;

				String[] params = path.split(Pattern.quote(File.separator));
				String filename = params[params.length - 1];
				String dirPath = "";
				for (int i = 0; i < params.length - 1; i++)
				{
					dirPath += (!"".equals(params[i]) ? File.separator + params[i] : "");
				}

				// get local metadata
				metadata = ContentProvider.getMetadata(fragment.context, dirPath, filename);

				// create if not there already!!
				if (metadata == null)
				{
					metadata = new Metadata();
					metadata.filename = filename;
					metadata.path = dirPath;
				}

				sourceXmlPath = SystemInfo.getRootUrl() + dirPath + File.separator + filename;
			}

			if (metadata != null)
			{
				if (isInsideRoot(sourceXmlPath) && new File(sourceXmlPath).exists())
				{
					// now put the values which are set by the script
					if (url.getQuery() != null && url.getQuery().startsWith("json"))
					{
						try
						{
							JSONObject jobj = JSONUtils.extractJson(URLDecoder.decode(url.getQuery(), "UTF-8"));
							metadata.setMetadataValues(jobj);
						} catch (Exception e)
						{
							CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
						}
					} else
					{
						UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
						sanitizer.setAllowUnregisteredParamaters(true);
						sanitizer.parseUrl(url.toString());
						for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
						{
							sanitizer.registerParameter(parameterValuePair.mParameter, UrlQuerySanitizer.getSpaceLegal());
						}
						sanitizer.parseUrl(url.toString());
						for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
						{
							if (App.isAppName(App.AppName.EEAPP)
									&& parameterValuePair.mParameter.equals("sbd:zalvovoLine2"))
							{
								// replace the second subtitle line
								JSONArray subtitles = new JSONArray(metadata.getMetadataValue(Metadata.Item.SUBTITLE));
								if (subtitles != null && subtitles.length() > 1)
								{
									subtitles.put(1, parameterValuePair.mValue);
									metadata.setMetadataValue(Metadata.Item.SUBTITLE, subtitles.toString());
								}

							} else
							{
								CustomLog.i(TAG, parameterValuePair.mParameter + ": " + parameterValuePair.mValue);
								metadata.metadataMap.put(parameterValuePair.mParameter, parameterValuePair.mValue);
							}
						}
					}
					onMetadataHandled(fragment, metadata);

					if (App.isAppName(App.AppName.EEAPP))
					{
						StaticMetadataDB.update(fragment.context, metadata);
					}
					if (metadata.getMetadataValue(Metadata.Item.BADGE_IDS) != null)
					{
						CustomLog.i(TAG, "unread:" + metadata.getMetadataValue(Metadata.Item.BADGE_IDS));
						CustomLog.i(TAG,
								"unread count:"
										+ AbstractFrame.getBadgeFromJson(new JSONObject(metadata
												.getMetadataValue(Metadata.Item.BADGE_IDS))));
					}
					// update the badge immediately
					MainFragmentActivity.refreshBadge();
				}
			}

		} catch (Exception e)
		{
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		}
		return true;
	}

	/**
	 * overwrite this method to do stuff with metadata (mostly metadata added by the protocol)
	 * 
	 * @param fragment
	 *            the fragment parent
	 * @param metadata
	 *            the metadata object
	 */
	protected void onMetadataHandled(MasterFragment fragment, Metadata metadata)
	{

	}

	/**
	 * handles the sam protocol, saves a new item into the current canvas
	 * 
	 * @param url
	 *            the parsed url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the fragment instance
	 * @param listener
	 *            the webview listener
	 * @return true if handled, false if not
	 */
	protected boolean handleSam(URL url, final WebView webview, final MasterFragment fragment,
			CustomWebViewClient.WebViewClientListener listener)
	{
		try
		{

			// get parameters
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
			sanitizer.setAllowUnregisteredParamaters(true);
			sanitizer.parseUrl(url.toString());
			for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
			{
				sanitizer.registerParameter(parameterValuePair.mParameter, UrlQuerySanitizer.getSpaceLegal());
			}
			sanitizer.parseUrl(url.toString());

			String path = URLDecoder.decode(url.getPath(), "UTF-8");
			String[] params = path.split(Pattern.quote(File.separator));
			String filename = params[params.length - 1];
			String dirPath = FileUtils.newFile(params).getParent();
			String sourceXmlPath = FileUtils.newFileString(SystemInfo.getRootUrl(), dirPath, filename);
			if (!isInsideRoot(sourceXmlPath))
			{
				CustomLog.e(TAG, "path outside of the root folder: " + sourceXmlPath);
				return false;
			}

			System.out.println("NewSAM");
			// prefix the filename with the next free number
			ArrayList<Metadata> metas = StaticMetadataDB.selectItemsContainingFilename(fragment.context, filename, true);
			int highestPrefix = getHighestPrefixNumber(metas);
			filename = highestPrefix + "_" + filename;

			Metadata metadata = Reflection.newInstance(fragment.context, Metadata.class, String.class, ""
					+ System.currentTimeMillis());
			metadata.filename = filename;

			// Looked up now: with goBack the page is gone (and has no parent) when the save ends.
			final ViewPagerFragment pager = fragment.getViewPagerFragmentParent();
			int pos = pager.getViewPagerAdapter().getCurrentPosition();
			Canvas canvas = pager.getCanvas(pos);

			metadata.path = ((Folder) canvas).paths.get(0);
			metadata.metadataMap.put(Metadata.Item.PATH.getName(), metadata.path + "/" + filename);

			// more metadata stuff
			JSONArray subtitleLines = new JSONArray();
			for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
			{
				String parameter = parameterValuePair.mParameter;
				String value = parameterValuePair.mValue;
				if (App.isAppName(App.AppName.EEAPP))
				{
					if ("sbd:zalvovoTitle".equals(parameter))
					{
						metadata.metadataMap.put(Metadata.Item.TITLE.getName(), value);
						continue;
					} else if ("sbd:zalvovoLine1".equals(parameter) || "sbd:zalvovoLine2".equals(parameter))
					{
						subtitleLines.put(value);
						continue;
					} else if ("sbd:goBack".equals(parameter))
					{
						continue;
					}
				}
				for (Metadata.Item item : Metadata.Item.values())
				{
					if (parameter.contains(item.getName()))
					{
						if (item == Metadata.Item.SUBTITLE)
						{
							metadata.addSubtitle(value);
						} else
						{
							metadata.setMetadataValue(item, value);
						}

						break;
					}
				}

				// The subtitle list built above is kept.
				if (!Metadata.Item.SUBTITLE.getName().equals(parameter))
				{
					metadata.metadataMap.put(parameter, value);
				}
			}

			if (App.isAppName(App.AppName.EEAPP))
			{
				if (subtitleLines.length() > 0)
				{
					metadata.metadataMap.put(Metadata.Item.SUBTITLE.getName(), subtitleLines.toString());
				}
			}

			SystemInfo.saveSam(fragment.context, new FileInputStream(sourceXmlPath), metadata,
					new Listener<Boolean>()
					{
						@Override
						public void onCallback(Boolean t)
						{
							if (pager.activity != null)
							{
								pager.activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										pager.refresh();
									}
								});
							}
						}
					});

			return true;
		} catch (UnsupportedEncodingException e)
		{
			CustomLog.e(TAG, e.getMessage());
		} catch (FileNotFoundException e)
		{
			CustomLog.e(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * handles the sam_get protocol
	 * 
	 * @param url
	 * @param webview
	 * @param fragment
	 * @param listener
	 * @return true
	 */
	protected boolean handleSamGet(URL url, WebView webview, MasterFragment fragment,
			CustomWebViewClient.WebViewClientListener listener)
	{
		try
		{

			// get parameters
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
			sanitizer.setAllowUnregisteredParamaters(true);
			sanitizer.parseUrl(url.toString());
			for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
			{
				sanitizer.registerParameter(parameterValuePair.mParameter, UrlQuerySanitizer.getSpaceLegal());
			}
			sanitizer.parseUrl(URLDecoder.decode(url.toString(), "UTF-8"));
			listener.onHandleProtocol(Protocol.sam_get, url, sanitizer);
		} catch (UnsupportedEncodingException e)
		{
			CustomLog.e(TAG, e.getMessage());
		}
		return true;
	}

	/**
	 * returns back to the homescreen activity and closes all other activities
	 * 
	 * @param url
	 */
	protected boolean handleHome(URL url, MasterFragment fragment)
	{
		if (fragment.activity instanceof ActionBarActivity)
		{
			fragment.activity.returnToHomeScreen();
		}
		MainFragmentActivity.returnToHomeScreenStatic();
		return true;
	}

	/**
	 * handles a general script call
	 * 
	 * @param url
	 *            the parsed url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the calling fragment
	 * @param listener
	 *            the WebListener
	 * @return true if handled, false if not
	 */
	protected boolean handleScript(URL url, WebView webview, MasterFragment fragment,
			CustomWebViewClient.WebViewClientListener listener)
	{

		if (url == null)
			return false;

		try
		{
			String urlString = url.toString();
			// get parameters
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
			sanitizer.setAllowUnregisteredParamaters(true);
			sanitizer.parseUrl(urlString);
			for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
			{
				sanitizer.registerParameter(parameterValuePair.mParameter, UrlQuerySanitizer.getSpaceLegal());
			}
			sanitizer.parseUrl(URLDecoder.decode(urlString, "UTF-8"));

			// progress indicator
			if (sanitizer.hasParameter("progressIndicator"))
			{
				String indicator = sanitizer.getValue("progressIndicator");

				if ("false".equals(indicator))
				{
					// dismiss progress dialog
					DialogFragment.dismissDialog(fragment.activity, R.string.msg_loading);
				} else
				{
					// show progress dialog
					fragment.showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS)
							.setMessage(R.string.msg_loading));
				}
			}

			if (sanitizer.hasParameter("setLoginUser") && fragment.activity instanceof LoginActivity)
			{
				// set login user name
				((LoginActivity) fragment.activity).setLoginUsername(sanitizer.getValue("setLoginUser"));
			}

			listener.onHandleProtocol(Protocol.ZALVOVO, url, sanitizer);

		} catch (UnsupportedEncodingException e)
		{
			CustomLog.e(TAG, e.getMessage());
		}

		return true;
	}

	/**
	 * will force a sync
	 * 
	 * @param url
	 *            the parsed url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the fragment context
	 * @return true if handled, else false
	 */
	protected boolean handleSync(final URL url, WebView webview, final MasterFragment fragment)
	{
		if (fragment == null || fragment.context == null)
			return false;

		// FORCE SYNC
		SyncListenerImpl sync = null;

		// GO HOME WHEN READY
		if (url.toString().contains("goHome=true"))
		{
			sync = new SyncListenerImpl()
			{

				@Override
				public void onSyncFinished()
				{
					ProtocolHandler.this.handleHome(url, fragment);
				}
			};
		}

		Reflection.newInstance(fragment.context, SyncTask.class, new Class[] { FragmentActivity.class,
				SyncListener.class }, new Object[] { fragment.activity, sync }).start();
		return true;
	}

	/**
	 * starts a new dial activity
	 * 
	 * @param phoneNumber
	 *            the phone number
	 * @param fragment
	 *            the fragment parent
	 */
	protected boolean handleTel(String phoneNumber, MasterFragment fragment)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(phoneNumber));
			fragment.activity.startActivity(intent);
		} catch (Exception e)
		{
			CustomLog.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * handles a ticket request -> will call the javascript directly and does not use a web listener
	 * 
	 * @param url
	 *            the ticket url
	 * @param fragment
	 *            the fragment parent
	 * @return true
	 */
	protected boolean handleTicket(String url, final WebView webview, final MasterFragment fragment)
	{
		WebUtil.getAlfTicketAsync(fragment.context, new Listener<String>()
		{

			@Override
			public void onCallback(final String ticket)
			{
				// load ticket into webview
				webview.loadUrl("javascript:setAlfTicket('" + ticket + "')");
			}
		});
		return true;
	}

	/**
	 * handles the contact protocol, nothing to do here
	 * 
	 * @return true
	 */
	protected boolean handleContact()
	{
		return true;
	}

	/**
	 * opens the mail url with a view intent
	 * 
	 * @param urlString
	 *            the url
	 * @param webview
	 *            the webview
	 * @param fragment
	 *            the fragment
	 * @return true, or false when no app opens the mail url
	 */
	protected boolean handleMail(String urlString, WebView webview, MasterFragment fragment)
	{
		try
		{
			Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			fragment.activity.startActivity(mail);
		} catch (Exception e)
		{
			CustomLog.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * callback activity back pressed
	 * 
	 * @param url
	 *            the url string
	 * @param fragment
	 *            the master fragment
	 */
	protected void goBackIfRequested(URL url, MasterFragment fragment)
	{
		if (url.toString().contains("goBack=true"))
		{
			fragment.activity.onBackPressed();
		}
	}

	/**
	 * will finish all activities and go back home
	 * 
	 * @param url
	 *            the url
	 * @param fragment
	 *            the fragment
	 */
	protected void goHomeIfRequested(URL url, MasterFragment fragment)
	{
		if (url.toString().contains("goHome=true"))
		{
			if (fragment.activity instanceof MasterFragmentActivity)
			{
				// return to the homescreen
				fragment.activity.returnToHomeScreen();
			}
		}
	}

	/**
	 * returns the value of a query parameter of a URL
	 * 
	 * @param url
	 * @param parameter
	 * @return the value or null if not found
	 */
	protected String getQueryParamter(String url, String parameter)
	{
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(parameter))
		{
			try
			{
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
				sanitizer.setAllowUnregisteredParamaters(true);
				sanitizer.parseUrl(url);
				for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
				{
					sanitizer.registerParameter(parameterValuePair.mParameter, UrlQuerySanitizer.getSpaceLegal());
				}
				sanitizer.parseUrl(URLDecoder.decode(url, "UTF-8"));
				for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList())
				{
					if (parameter.equals(parameterValuePair.mParameter))
						return parameterValuePair.mValue;
				}
			} catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		return null;
	}

	/** true if path resolves (canonically) to the root folder or below it */
	private static boolean isInsideRoot(String path)
	{
		try
		{
			String basePath = new File(SystemInfo.getRootUrl()).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e)
		{
			CustomLog.e(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * returns the highest found prefix number + 1
	 * 
	 * @param metas
	 *            all matching metadatas
	 * @return the highest number + 1
	 */
	protected int getHighestPrefixNumber(ArrayList<Metadata> metas)
	{
		int max = 0;
		for (Metadata meta : metas)
		{
			if (meta.filename == null)
				continue;

			if (!meta.filename.contains("_"))
			{
				continue;
			}

			// get prefix
			String prefix = meta.filename.substring(0, meta.filename.indexOf("_"));

			if (prefix == null || "".equals(prefix))
				continue;

			// check if numeric
			boolean isNumber = true;
			for (char c : prefix.toCharArray())
			{
				if (!Character.isDigit(c))
				{
					isNumber = false;
					break;
				}
			}
			if (!isNumber)
				continue;
			int number = Integer.parseInt(prefix);
			if (number > max)
			{
				max = number;
			}
		}

		max++;

		return max;
	}
}
