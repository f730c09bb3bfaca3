/*
 * Drives the app's screens under Robolectric the way a user would, then checks what each screen
 * shows and what it stores. Helpers start the launcher activity, follow each activity a screen
 * starts, type, click buttons, list rows and dialog buttons, and read labels and the latest alert
 * dialog; after each click the main looper is idled so posted work has run before anything is
 * checked. Sites are stored directly through DBAdapter under the password held in Globals. The otp
 * helper recomputes the expected one-time password so the OTP label can be checked.
 */
package com.jalrarex.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CATTest {

	//Starts the activity that the manifest gives to the launcher
	private Activity launch() throws Exception {
		// The package filter limits the lookup to this app, so the manifest's launcher entry is
		// found without naming the activity class here.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalrarex.cat");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
	}

	private Activity start(Intent intent) throws Exception {
		// The started intent holds only a class name, so the class is loaded by name and must be
		// an Activity subclass.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start, resume and becoming visible, so its
		// views exist before the test touches them.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	//Follows the activity that the screen started
	private Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed once and a later null check sees only new starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(intent);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private void clickRow(Activity a, int id, int position) {
		ListView list = (ListView) a.findViewById(id);
		// getChildAt counts from the first visible row, so this matches the adapter position only
		// while the list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private Globals gvalues() {
		// The application object is cast to Globals, so the manifest must name Globals as the
		// application class or every test using this fails.
		return (Globals) RuntimeEnvironment.getApplication();
	}

	//Stores a site as the app does, under the password in Globals
	private void storeSite(String name, String userID, String sd, int type, int length, int isDefault) {
		clsSite site = new clsSite();
		site.setSiteName(name);
		site.setUserID(userID);
		site.setSecretData(sd);
		site.setPWType(type);
		site.setOTPLength(length);
		site.setIsDefault(isDefault);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// With the password empty, as it is on a fresh start, clsCrypto.encrypt leaves the secret
		// data as plain text.
		db.insertSite(site, gvalues().getPassword());
		db.close();
	}

	//CAT from the launcher, once a verification text is stored under secret1
	private Activity launchWithPassword() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// With a verification text stored, the launcher screen asks for the password instead of
		// moving straight on.
		db.insertVerificationText("my verification", "secret1");
		db.close();
		return launch();
	}

	//Main, reached from the launcher with no verification text stored
	private Activity main() throws Exception {
		// With no verification text, the launcher screen must start Main by itself, or next fails
		// its not-null check.
		return next(launch());
	}

	private Activity menu(int row) throws Exception {
		Activity menu = main();
		click(menu, R.id.buttonMenu);
		menu = next(menu);
		clickRow(menu, R.id.lstMenu, row);
		// The menu screen is returned rather than the screen its row started, so callers either
		// follow it with next or answer the dialog it shows.
		return menu;
	}

	private Activity fillSite(Activity addSite, String name, String userID, String sd, String retype, String length) {
		type(addSite, R.id.txtSiteName, name);
		type(addSite, R.id.txtUserID, userID);
		type(addSite, R.id.txtSecretData, sd);
		type(addSite, R.id.txtRetypeSecretData, retype);
		type(addSite, R.id.txtOTPLength, length);
		click(addSite, R.id.btnAddSiteSave);
		return addSite;
	}

	//The OTP rule: SHA-1 over the minute count (4 bytes, least first) and the secret data, last digits in lower case
	private String otp(long millis, String sd, int length) throws Exception {
		// Example: millis 946684920000 gives (946684920 - 946684800) / 60 = 2 minutes, plus 180,
		// so minute is 182.
		long minute = 3*60 + (millis / 1000 - 946684800) / 60;
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The count goes in low byte first: 182 is fed as 0xB6, 0x00, 0x00, 0x00.
		for (int i = 0; i < 4; i++)
			md.update((byte) (minute >> (8 * i)));
		String hex = "";
		// The digest covers the count and then the upper-cased secret data, so "abcdefgh12" is
		// hashed as "ABCDEFGH12".
		for (byte b : md.digest(sd.toUpperCase().getBytes("US-ASCII")))
			hex += String.format("%02x", b);
		// The hex string has 40 digits, so a length of 6 keeps digits 34 to 39, the last six.
		return hex.substring(40 - length);
	}

	//Main shows the OTP of a minute between since and now
	private void assertOTP(long since, String sd, int length, Activity main) throws Exception {
		String shown = text(main, R.id.lblOTP);
		// A minute may end between since and this check, so a mismatch with the starting minute is
		// compared again with the current one.
		if (!shown.equals("OTP: " + otp(since, sd, length)))
			assertEquals("OTP: " + otp(System.currentTimeMillis(), sd, length), shown);
	}

	@Test
	public void start() throws Exception {
		Activity cat = launchWithPassword();
		assertTrue(cat instanceof CAT);
		// Nothing is started while the password is awaited.
		assertNull(shadowOf(cat).getNextStartedActivity());
		assertNotNull(cat.findViewById(R.id.ButtonExit));
		type(cat, R.id.EditPassword, "secret1");
		click(cat, R.id.ButtonContinue);
		// The right password reveals the stored verification text at the end of the dialog
		// message.
		assertTrue(message().endsWith("\n\nmy verification"));
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog keeps the typed password in Globals, which later reads and writes
		// of sites use.
		assertEquals("secret1", gvalues().getPassword());
		assertTrue(next(cat) instanceof Main);
	}

	@Test
	public void mainListsSitesAndSetsTheCurrent() throws Exception {
		storeSite("Alpha", "alice", "alphasecret", 0, 6, 0);
		storeSite("Beta", "bob", "betasecret", 1, 6, 1);
		Activity main = main();
		ListView list = (ListView) main.findViewById(R.id.ListSites);
		assertEquals("Alpha, alice", list.getAdapter().getItem(0));
		// The site stored with isDefault 1 is current on start, and its type 1 shows the secret
		// data upper-cased as a fixed password instead of an OTP.
		assertEquals("Beta, bob", text(main, R.id.lblSiteAccount));
		assertEquals("PW: BETASECRET", text(main, R.id.lblOTP));

		long since = System.currentTimeMillis();
		clickRow(main, R.id.ListSites, 0);
		assertEquals("Alpha, alice", text(main, R.id.lblSiteAccount));
		assertOTP(since, "alphasecret", 6, main);
		click(main, R.id.buttonExitFromMain);
		assertTrue(main.isFinishing());
		// A new Main shows Alpha, so the row chosen before exiting was kept as the current site.
		assertEquals("Alpha, alice", text(main(), R.id.lblSiteAccount));

		//Leaving with the back key stops the timer
		ActivityController<Main> left = Robolectric.buildActivity(Main.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// The timer field is read by reflection; Timer.schedule throws IllegalStateException once
		// the timer has been cancelled, which is what shows that it stopped.
		Field timer = Main.class.getDeclaredField("timer");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(left.get())).schedule(new TimerTask() { public void run() {} }, 0);
			fail("the timer still runs");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void menuListsItsChoices() throws Exception {
		Activity main = main();
		assertEquals(main.getString(R.string.MainNoSites), text(main, R.id.lblSiteAccount));
		click(main, R.id.buttonMenu);
		Activity menu = next(main);
		ListView list = (ListView) menu.findViewById(R.id.lstMenu);
		// Row 0 adds a site, 1 updates, 2 deletes, 3 sets the password, 4 opens About and 5
		// returns to Main, as the tests below use them.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(menu.getString(R.string.titleAddSiteManually), list.getAdapter().getItem(0));
		clickRow(menu, R.id.lstMenu, 5);
		assertTrue(next(menu) instanceof Main);
	}

	@Test
	public void addSite() throws Exception {
		Activity addSite = next(menu(0));
		long since = System.currentTimeMillis();
		fillSite(addSite, "Bank", "joe", "abcdefgh12", "abcdefgh12", "5");
		assertTrue(message().contains("successfuly added"));
		Activity main = next(addSite);
		assertEquals("Bank, joe", text(main, R.id.lblSiteAccount));
		// An OTP length of 5 keeps the last five hex digits of the digest.
		assertOTP(since, "abcdefgh12", 5, main);
	}

	@Test
	public void updateSite() throws Exception {
		storeSite("Bank", "joe", "abcdefgh12", 0, 6, 1);
		Activity update = next(menu(1));
		assertEquals("Update details", text(update, R.id.lblCATTitle));
		// The secret data is upper-cased when stored.
		assertEquals("ABCDEFGH12", text(update, R.id.txtSecretData));
		type(update, R.id.txtSecretData, "newsecret99");
		type(update, R.id.txtRetypeSecretData, "newsecret99");
		// Choosing the fixed password type makes Main show the secret data rather than an OTP.
		click(update, R.id.rbFixedPassword);
		click(update, R.id.btnAddSiteSave);
		Activity main = next(update);
		// One row left means the site was changed in place, not added again.
		assertEquals(1, ((ListView) main.findViewById(R.id.ListSites)).getAdapter().getCount());
		assertEquals("PW: NEWSECRET99", text(main, R.id.lblOTP));
	}

	@Test
	public void deleteSite() throws Exception {
		storeSite("Bank", "joe", "abcdefgh12", 0, 6, 1);
		Activity menu = menu(2);
		assertTrue(message().contains("Site: Bank \nUserID: joe"));
		// Cancelling the confirmation must start nothing; the same row is then chosen again and
		// confirmed.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(menu).getNextStartedActivity());

		clickRow(menu, R.id.lstMenu, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Site was successfuly deleted.", message());
		Activity main = next(menu);
		assertEquals(main.getString(R.string.MainNoSites), text(main, R.id.lblSiteAccount));
	}

	@Test
	public void setPassword() throws Exception {
		long since = System.currentTimeMillis();
		storeSite("Bank", "joe", "abcdefgh12", 0, 6, 1);
		Activity setPassword = next(menu(3));
		type(setPassword, R.id.txtSetPasswordPW, "secret1");
		type(setPassword, R.id.txtSetPasswordRetypePW, "secret1");
		type(setPassword, R.id.txtSetPasswordVerificationText, "my verification");
		click(setPassword, R.id.btnSetPasswordSave);
		assertEquals("Password was set successfuly.", message());
		assertOTP(since, "abcdefgh12", 6, next(setPassword));

		//The next start asks for the password, and the sites open with it
		gvalues().setPassword("");
		Activity cat = launch();
		assertNull(shadowOf(cat).getNextStartedActivity());
		type(cat, R.id.EditPassword, "secret1");
		click(cat, R.id.ButtonContinue);
		press(AlertDialog.BUTTON_POSITIVE);
		// The site stored before the password was set still gives its OTP once the password is
		// entered.
		assertOTP(since, "abcdefgh12", 6, next(cat));
	}

	@Test
	public void about() throws Exception {
		Activity about = next(menu(4));
		assertEquals(about.getString(R.string.AboutText), text(about, R.id.AboutText));
		click(about, R.id.btnAboutBack);
		assertTrue(next(about) instanceof Main);
	}

	@Test
	public void startWithAWrongPasswordShowsOtherText() throws Exception {
		gvalues().setPassword("secret1");
		// The site is stored under secret1, then the password is cleared so the app starts without
		// one.
		storeSite("Bank", "joe", "abcdefgh12", 0, 6, 0);
		gvalues().setPassword("");
		Activity cat = launchWithPassword();
		type(cat, R.id.EditPassword, "wrong1");
		click(cat, R.id.ButtonContinue);
		// A wrong password shows a different text rather than the stored verification text.
		assertFalse(message().contains("my verification"));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(cat).getNextStartedActivity());
		click(cat, R.id.ButtonExit);
		assertTrue(cat.isFinishing());

		//Choosing a site under the wrong password keeps its secret data
		cat = launch();
		type(cat, R.id.EditPassword, "wrong1");
		click(cat, R.id.ButtonContinue);
		// The positive button goes on even with a wrong password.
		press(AlertDialog.BUTTON_POSITIVE);
		clickRow(next(cat), R.id.ListSites, 0);
		DBAdapter db = new DBAdapter(cat);
		db.open();
		// Read back under secret1, the secret data must be unchanged after the site was chosen
		// under the wrong password.
		assertEquals("ABCDEFGH12", db.getAllSites("secret1").elementAt(0).getSecretData());
		db.close();
	}

	@Test
	public void addSiteRejectsEachWrongField() throws Exception {
		Activity addSite = next(menu(0));
		// Each call changes one field from a valid set, so each message names that field alone.
		fillSite(addSite, "", "joe", "abcdefgh12", "abcdefgh12", "6");
		assertTrue(message().startsWith("Site Name is empty"));
		fillSite(addSite, "Bank", "", "abcdefgh12", "abcdefgh12", "6");
		assertTrue(message().startsWith("User ID is empty"));
		fillSite(addSite, "Bank", "joe", "abcdefg", "abcdefg", "6");
		assertTrue(message().startsWith("Invalid Secret Data"));
		fillSite(addSite, "Bank", "joe", "abcdefgh12", "abcdefgh13", "6");
		assertTrue(message().startsWith("Retype Secret Data does not match"));
		fillSite(addSite, "Bank", "joe", "abcdefgh12", "abcdefgh12", "six");
		assertTrue(message().startsWith("Invalid OTP Length"));
		fillSite(addSite, "Bank", "joe", "abcdefgh12", "abcdefgh12", "21");
		// The message for a length of 21 ends with the value that was entered.
		assertTrue(message().endsWith("Entered Value: 21"));
		assertNull(shadowOf(addSite).getNextStartedActivity());
	}

	@Test
	public void setPasswordRejectsEachWrongField() throws Exception {
		Activity setPassword = next(menu(3));
		type(setPassword, R.id.txtSetPasswordPW, "short");
		click(setPassword, R.id.btnSetPasswordSave);
		assertTrue(message().startsWith("Invalid Password"));
		type(setPassword, R.id.txtSetPasswordPW, "secret1");
		type(setPassword, R.id.txtSetPasswordRetypePW, "secret2");
		click(setPassword, R.id.btnSetPasswordSave);
		assertEquals("Retype does not match Password.", message());
		type(setPassword, R.id.txtSetPasswordRetypePW, "secret1");
		type(setPassword, R.id.txtSetPasswordVerificationText, "too short");
		click(setPassword, R.id.btnSetPasswordSave);
		assertTrue(message().startsWith("Invalid Verification Text"));
		assertNull(shadowOf(setPassword).getNextStartedActivity());
		// No rejected attempt may set the password in Globals.
		assertEquals("", gvalues().getPassword());
	}

	@Test
	public void cryptoNeedsTheSamePassword() throws Exception {
		String encrypted = clsCrypto.encrypt("secret1", "ABCDEFGH12");
		// With a random salt and IV in every result, the Base64 output never equals the clear
		// text.
		assertNotEquals("ABCDEFGH12", encrypted);
		assertEquals("ABCDEFGH12", clsCrypto.decrypt("secret1", encrypted));
		try {
			// Another password gives another key, so the GCM tag check fails and decrypt throws.
			clsCrypto.decrypt("secret2", encrypted);
			fail("decrypted with another password");
		} catch (Exception expected) {
		}
		// An empty seed passes text through unchanged in both directions.
		assertEquals("ABCDEFGH12", clsCrypto.encrypt("", "ABCDEFGH12"));
		assertEquals(encrypted, clsCrypto.decrypt("", encrypted));
	}
}
