/*
 * Sends an order's ticket as mail through a local GreenMail SMTP server, using a Google account
 * that the shadow AccountManager holds. setUp starts the server, points the app at it through
 * system properties, adds the account with an auth token, grants GET_ACCOUNTS and places one
 * order. openEmail then reaches the mail screen from that order and answers the account chooser.
 * tearDown stops the server and clears the properties, so they don't carry into other tests.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * One value serves both as the mail server's password for the user and as the account's auth
     * token, so a login with that token succeeds.
     */
    private static final String GMAIL_TOKEN = "ya29.order-mail";

    private final GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
    private GreenMail mailServer;
    private String number;

    @Before
    public void setUp() throws Exception {
        // Port 0 with dynamicPort lets the server take a free port, which is then read back for
        // the property.
        mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mailServer.start();
        mailServer.setUser("ann@gmail.com", "ann@gmail.com", GMAIL_TOKEN);
        System.setProperty("dinnercall.smtp.host", "127.0.0.1");
        System.setProperty("dinnercall.smtp.port", String.valueOf(mailServer.getSmtp().getPort()));

        Account google = new Account("ann@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(google);
        // The token type is "oauth2:" followed by the three scopes separated by spaces; a request
        // for a different scope string would not find this token.
        AccountManager.get(app).setAuthToken(google, "oauth2:" + SendEmailActivity.GMAIL_COMPOSE + " "
                + SendEmailActivity.GMAIL_MODIFY + " " + SendEmailActivity.MAIL_GOOGLE_COM, GMAIL_TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        Accounts.Account account = rule.signIn("ann@example.com");
        // The second element of the returned array is the order number, which the mail body is
        // checked for.
        number = ServerState.order(rule.backend, account, "101", 2, 1800, false)[1];
    }

    @After
    public void tearDown() {
        mailServer.stop();
        System.clearProperty("dinnercall.smtp.host");
        System.clearProperty("dinnercall.smtp.port");
    }

    @Test
    public void theTicketMailReachesTheMailServerFromTheGoogleAccount() throws Exception {
        SendEmailActivity email = openEmail();
        assertEquals("ann@gmail.com", ((EditText) email.findViewById(R.id.fromEmailEditText)).getText().toString());
        ((EditText) email.findViewById(R.id.toEmailEditText)).setText("bob@example.com");
        ((EditText) email.findViewById(R.id.subjectEditText)).setText("Dinner tonight");
        email.findViewById(R.id.sendEmailImageButton).performClick();

        // The send happens off the main thread, so the test waits for the server to count exactly
        // one message.
        BackendRule.idleUntil(() -> mailServer.getReceivedMessages().length == 1);
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("Dinner tonight", mail.getSubject());
        assertEquals("bob@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("ann@gmail.com", mail.getFrom()[0].toString());
        assertTrue(((String) mail.getContent()).contains("ORDER # " + number));
        // The success toast may come after the server has received the mail, so it is waited for
        // as well.
        BackendRule.idleUntil(() -> "Email submitted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedSendLeavesTheScreenOpenToTryAgain() throws Exception {
        SendEmailActivity email = openEmail();
        ((EditText) email.findViewById(R.id.toEmailEditText)).setText("bob@example.com");
        // Stopping the server before the tap makes the send fail, which should produce the failure
        // toast instead of finishing the screen.
        mailServer.stop();
        email.findViewById(R.id.sendEmailImageButton).performClick();

        BackendRule.idleUntil(() -> "Email not submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(email.isFinishing());
    }

    @Test
    public void anEmptyRecipientIsRefused() throws Exception {
        SendEmailActivity email = openEmail();
        email.findViewById(R.id.sendEmailImageButton).performClick();

        // The recipient check runs before any sending, so the toast is there at once with no
        // waiting, and no message reaches the server.
        assertEquals("You must enter a recipient", ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
        assertEquals(0, mailServer.getReceivedMessages().length);
    }

    /**
     * Opens the ticket, shares it by e-mail and picks the Google account in the chooser.
     */
    private SendEmailActivity openEmail() throws Exception {
        ListView orders = Screens.orders(false).findViewById(R.id.entryList);
        orders.getAdapter().getView(0, null, orders).performClick();
        // The context menu handler is called directly with a menu item, which skips opening the
        // menu itself.
        Screens.next(NewOrderDetailsActivity.class).onContextItemSelected(new RoboMenuItem(R.id.sendViaEmail));
        SendEmailActivity email = Screens.next(SendEmailActivity.class);
        // The mail screen starts the account chooser for a result; replying with the account name
        // fills the sender field.
        ShadowActivity.IntentForResult chooser = shadowOf(email).getNextStartedActivityForResult();
        shadowOf(email).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        return email;
    }
}
