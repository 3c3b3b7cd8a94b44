/*
 * Builds the login form in code, with no layout file. The Login configuration frame, if there is
 * one, decides which fields are hidden and which links appear. onDone reads only the visible
 * fields and passes null for each hidden one to the inherited login, which stores only the values
 * it is given. setUsername can be called before the view exists: it keeps the name, and
 * onCreateView puts it into the field.
 */
package com.zalvovo.app.fragments.login;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * The login screen: title, user name and password fields, a login button and the links to
 * "forgot password" and "register" when the configuration has them. A field whose value the
 * configuration gives is not shown.
 */
public class LoginFragment extends AbstractLoginFragment {

	/**
	 * Both fields are null before onCreateView and after onDestroyView, and onDone relies on that
	 * to ignore calls at those times.
	 */
	private EditText usernameField;
	private EditText passwordField;
	/** a user name set before the view exists */
	private String username;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AbstractFrame frame = getAbstractFrame();
		// A frame that is not a Login leaves login null, so both fields are shown and no links are
		// added.
		Login login = frame instanceof Login ? (Login) frame : null;

		ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = App.densitised(16);
		layout.setPadding(padding, padding, padding, padding);
		scrollView.addView(layout);

		TextView title = new TextView(getActivity());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		title.setText(App.getStringResource(getTitle()));
		addView(layout, title);

		usernameField = new EditText(getActivity());
		usernameField.setSingleLine(true);
		usernameField.setHint(App.getStringResource("lbl_username"));
		// A name passed to setUsername before the view existed could not reach a field then, so it
		// is applied here.
		if (username != null) usernameField.setText(username);
		// A hidden field makes onDone pass null, which tells login that the configuration already
		// gave this value.
		usernameField.setVisibility(login != null && login.hasUsername() ? View.GONE : View.VISIBLE);
		addView(layout, usernameField);

		passwordField = new EditText(getActivity());
		passwordField.setSingleLine(true);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setHint(App.getStringResource("lbl_password"));
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed; returning false lets the IME handle other
				// actions as usual.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onDone();
					return true;
				}
				return false;
			}
		});
		passwordField.setVisibility(login != null && login.hasPassword() ? View.GONE : View.VISIBLE);
		addView(layout, passwordField);

		Button button = new Button(getActivity());
		button.setText(App.getStringResource("lbl_login"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
		addView(layout, button);

		if (login != null && login.forgotPassword != null) {
			addView(layout, createLink(App.getStringResource("lbl_forgotPassword"), login.forgotPassword));
		}
		if (login != null && login.register != null) {
			addView(layout, createLink(App.getStringResource("lbl_register"), login.register));
		}
		return scrollView;
	}

	@Override
	public void onDestroyView() {
		usernameField = null;
		passwordField = null;
		super.onDestroyView();
	}

	/**
	 * Every child is full width and as tall as its content, so the views stack down the vertical
	 * layout in the order they are added.
	 */
	private static void addView(LinearLayout layout, View view) {
		layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * @return a text that opens the url in the browser
	 */
	private TextView createLink(String text, final String url) {
		TextView link = new TextView(getActivity());
		link.setText(text);
		// OR-ing in the flag keeps the paint's existing flags and adds the underline.
		link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		int padding = App.densitised(8);
		link.setPadding(0, padding, 0, padding);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		return link;
	}

	/**
	 * Submits the login. An empty field shown on screen gives a toast and nothing is sent.
	 */
	public void onDone() {
		if (usernameField == null || passwordField == null) {
			return;
		}
		// Only the user name is trimmed, so spaces in a password count: "  bob " becomes "bob",
		// while "   " becomes "" and gives the toast.
		String username = usernameField.getVisibility() == View.VISIBLE ? usernameField.getText().toString().trim() : null;
		String password = passwordField.getVisibility() == View.VISIBLE ? passwordField.getText().toString() : null;
		// Null means the field is hidden, not empty, so a hidden field never blocks the login.
		if ((username != null && TextUtils.isEmpty(username)) || (password != null && TextUtils.isEmpty(password))) {
			makeToast(App.getStringResource("msg_missingCredentials"), Toast.LENGTH_LONG);
			return;
		}
		login(username, password);
	}

	/**
	 * Fills the user name field.
	 */
	public void setUsername(String username) {
		// The name is kept even while there is no view, so a later onCreateView still fills it in.
		this.username = username;
		if (usernameField != null) {
			usernameField.setText(username);
		}
	}
}
