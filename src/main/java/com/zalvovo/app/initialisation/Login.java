/*
 * Reads a login screen's settings from its XML element, on top of the frame parsing done by Frame
 * with no parent. User id and password attributes are kept locally and pushed into AccountUtil. It
 * also keeps the forgot-password and register values and an optional background read from a child
 * element.
 */
package com.zalvovo.app.initialisation;

import android.annotation.SuppressLint;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.Frame;

/**
 * Initial parsing of Login information.
 */
public class Login extends Frame {
    private String userId;
    private String password;
    public String forgotPassword;
    public String register;
    public Background background;

    @SuppressLint("DefaultLocale")
    public Login(XmlElement xmlElement) {
        // xmlElement must not be null, since its fields are read right after this call.
        super(xmlElement, null);

        if (xmlElement.attributes != null) {
            String uid = xmlElement.getAttribute("userID", "userid", "userId");
            if (uid != null) {
                this.userId = uid;
            }
            String pw = xmlElement.getAttribute("password");
            if (pw != null) {
                this.password = pw;
            }
            String forgotPassword = xmlElement.getAttribute("forgotpassword", "forgotPassword");
            if (forgotPassword != null) {
                this.forgotPassword = forgotPassword;
            }
            String register = xmlElement.getAttribute("register");
            if (register != null) {
                this.register = register;
            }
            // Both values present stores them together and sets the saved login status to true.
            // Only one present stores just that credential and leaves the status alone. Neither
            // present stores nothing.
            if (uid != null && pw != null) {
                AccountUtil.storeCredentials(uid, pw);
                LoginActivity.saveStatusFlagStatic(true);
            }
            else if (uid != null) {
                AccountUtil.putCredential(AccountUtil.Credential.USERNAME, uid);
            }
            else if (pw != null){
                AccountUtil.putCredential(AccountUtil.Credential.PASSWORD, pw);
            }
        }

        // The background child is looked up only when the element has children.
        if (xmlElement.children != null) {
            XmlElement background = xmlElement.getXmlElement("background");
            if (background != null) {
                this.background = new Background(background);
            }
        }
    }

    /**
     * These report only whether the attribute was given; the values themselves are not exposed.
     */
    public boolean hasUsername() { return this.userId != null; }
    public boolean hasPassword() { return this.password != null; }
}
