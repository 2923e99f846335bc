/*
 * Drives the DNS screens of a logged-in app through Robolectric against the stub registrar, and
 * checks both what the screens show and what the stub server stored. Each test logs in with
 * Screens, then reaches the domain detail screen through openDetail and the DNS screen through
 * openDns, in that order, because each helper waits on the screen the previous step opened. Host
 * records are changed through the editor dialog that editor and save find by fragment tag. answer
 * and record reparse the server's DNS JSON on every call, and each UI action finishes
 * asynchronously, so the tests wait with Screens.waitFor before asserting.
 */
package com.evroria.android.app.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.UpdateHostParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.MainActivity;
import com.evroria.android.app.R;
import com.evroria.android.app.Screens;
import com.evroria.android.model.Domain;
import com.evroria.android.model.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubRunner;
import stubs.server.Registrar;

/** Issue 9: a domain's name servers and DNS host records, from the domain list on. */
@RunWith(StubRunner.class)
public class DnsTest {

    /**
     * Runs after each test so the screens one test opened do not stay around for the next.
     */
    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void customNameServersAreSavedAndTheDefaultComesBack() throws Exception {
        DomainDetailActivity detail = openDetail(Screens.logIn(), "alice.com");
        DomainDnsActivity dns = openDns(detail);
        // Choosing custom name servers reveals the two name server fields that are filled below.
        dns.findViewById(R.id.domain_dns_custom_button).performClick();
        ((EditText) dns.findViewById(R.id.domain_dns_nameserver1_edit_text)).setText("ns1.example.net");
        ((EditText) dns.findViewById(R.id.domain_dns_nameserver2_edit_text)).setText("ns2.example.net");
        // The right action bar text button saves the name servers; returnTo then waits for the DNS
        // screen to finish and hand back to the detail screen.
        dns.findViewById(R.id.action_bar_right_text_button).performClick();
        Screens.returnTo(detail, dns);
        // Gson prints the stored array compactly, so the expected text has no space after the
        // comma.
        assertEquals("[\"ns1.example.net\",\"ns2.example.net\"]", answer("alice.com").get("nameservers").toString());

        // Opening the screen again reloads from the server, so the custom layout and the saved
        // second name prove the values were persisted and not just kept by the old activity.
        dns = openDns(detail);
        assertTrue(dns.findViewById(R.id.domain_dns_custom_dns_layout).isShown());
        TextView second = dns.findViewById(R.id.domain_dns_nameserver2_edit_text);
        assertEquals("ns2.example.net", second.getText().toString());
        // Going back to the default name servers asks for confirmation in a dialog; its positive
        // button confirms the change.
        dns.findViewById(R.id.domain_dns_evroria_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView records = dns.findViewById(R.id.domain_dns_host_records_list_view);
        // In default mode the host records list comes back; its adapter is null until the load
        // finishes, and the seeded domain has four records.
        Screens.waitFor(() -> records.getAdapter() != null && records.getCount() == 4);
        assertFalse(answer("alice.com").get("custom_dns").getAsBoolean());
        assertTrue(records.isShown());
    }

    @Test
    public void hostRecordsAreAddedEditedAndDeleted() throws Exception {
        DomainDnsActivity dns = openDns(openDetail(Screens.logIn(), "alice.com"));
        ListView records = dns.findViewById(R.id.domain_dns_host_records_list_view);

        // The add button opens an empty editor; the new record is appended, so after four seeded
        // records it lands at index 4 both in the list and on the server.
        dns.findViewById(R.id.domain_dns_add_record_button).performClick();
        save(dns, "blog", "192.0.2.20", "600");
        Screens.waitFor(() -> records.getCount() == 5);
        assertEquals("blog", ((Host) records.getItemAtPosition(4)).getName());
        assertEquals(600, record("alice.com", 4).get("ttl").getAsInt());

        // the seeded A record has no MX preference
        assertFalse(record("alice.com", 0).has("mx_pref"));
        // A click on row 0 opens the editor on that existing record, and saving replaces its value
        // and TTL.
        records.performItemClick(null, 0, 0);
        save(dns, "@", "192.0.2.11", "900");
        // Waits on the row's value rather than the count, because an edit leaves the count at
        // four.
        Screens.waitFor(() -> "192.0.2.11".equals(((Host) records.getItemAtPosition(0)).getValue()));
        assertEquals(900, record("alice.com", 0).get("ttl").getAsInt());

        // Row 3 holds the seeded SPF text record; the editor for this existing record shows a
        // remove button, and removing the record drops the count to four and its SPF text from the
        // server's answer.
        records.performItemClick(null, 3, 3);
        View remove = editor(dns).getView().findViewById(R.id.host_editor_remove_button);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        Screens.waitFor(() -> records.getCount() == 4);
        assertEquals(4, answer("alice.com").getAsJsonArray("host_records").size());
        assertFalse(answer("alice.com").toString().contains("v=spf1"));
    }

    @Test
    public void aNewRecordWithoutTtlTakesTheDefault() throws Exception {
        DomainDnsActivity dns = openDns(openDetail(Screens.logIn(), "alice.com"));
        ListView records = dns.findViewById(R.id.domain_dns_host_records_list_view);

        dns.findViewById(R.id.domain_dns_add_record_button).performClick();
        // The TTL field is left empty, and the record that reaches the server carries 1800.
        save(dns, "shop", "192.0.2.30", "");
        Screens.waitFor(() -> records.getCount() == 5);
        assertEquals(1800, record("alice.com", 4).get("ttl").getAsInt());
    }

    @Test
    public void anEditedRecordKeepsTextBeyondLatin1() throws Exception {
        DomainDnsActivity dns = openDns(openDetail(Screens.logIn(), "alice.com"));
        ListView records = dns.findViewById(R.id.domain_dns_host_records_list_view);

        records.performItemClick(null, 3, 3);
        // The value mixes a diaeresis and a typographic apostrophe, characters outside Latin-1, to
        // check that saving keeps them intact on the way to the server.
        save(dns, "@", "Zoë’s shop", "3600");
        // Row 3 starts with the seeded SPF text, so any other value means the edited record has
        // reloaded.
        Screens.waitFor(() -> !"v=spf1 mx -all".equals(((Host) records.getItemAtPosition(3)).getValue()));
        assertEquals("Zoë’s shop", record("alice.com", 3).get("value").getAsString());
    }

    @Test
    public void aRecordOfATypeTheEditorDoesNotListKeepsItsTypeOnSave() throws Exception {
        MainActivity main = Screens.logIn();
        // a mail forwarding (MXE) record, made elsewhere: the editor's type list has no MXE
        UpdateHostParams mxe = new UpdateHostParams(main);
        mxe.add("type", "MXE");
        mxe.add("value", "192.0.2.25");
        // Posting through the app's own API client adds a fifth record without the editor; the
        // wait confirms it on the server before the DNS screen opens, so the screen loads all
        // five.
        new ApiRequest(main).post("dns/alice.com/host", mxe, new JsonApiResponseHandler());
        Screens.waitFor(() -> answer("alice.com").getAsJsonArray("host_records").size() == 5);
        DomainDnsActivity dns = openDns(openDetail(main, "alice.com"));

        // Index 4 is the record just added, whose type the editor cannot select, so the save below
        // must send that type unchanged.
        dns.<ListView>findViewById(R.id.domain_dns_host_records_list_view).performItemClick(null, 4, 4);
        save(dns, "@", "192.0.2.26", "3600");
        // Waiting on the TTL shows the edit has reached the server before its type and value are
        // checked.
        Screens.waitFor(() -> record("alice.com", 4).get("ttl").getAsInt() == 3600);
        assertEquals("MXE", record("alice.com", 4).get("type").getAsString());
        assertEquals("192.0.2.26", record("alice.com", 4).get("value").getAsString());
    }

    /** Taps the domain in the list that logging in opened, once it has loaded. */
    private static DomainDetailActivity openDetail(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.list);
        // A one-element array lets the lambda record the matching position; the last match in the
        // list wins, and -1 means the domain has not loaded yet.
        int[] at = {-1};
        Screens.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++)
                if (name.equals(((Domain) list.getItemAtPosition(i)).getName()))
                    at[0] = i;
            return at[0] >= 0;
        });
        // Clicks the found position; Screens.next then returns the domain detail activity that the
        // click started.
        list.performItemClick(null, at[0], at[0]);
        DomainDetailActivity detail = Screens.next(main, DomainDetailActivity.class);
        ListView rows = detail.findViewById(R.id.domain_detail_list_view);
        // The detail rows load asynchronously; waiting for at least one row lets openDns click row
        // 0 straight away.
        Screens.waitFor(() -> rows.getAdapter() != null && rows.getCount() > 0);
        return detail;
    }

    /** The DNS row, then the screen once the domain's DNS has loaded. */
    private static DomainDnsActivity openDns(DomainDetailActivity detail) {
        // Row 0 of the detail list is the DNS row.
        detail.<ListView>findViewById(R.id.domain_detail_list_view).performItemClick(null, 0, 0);
        DomainDnsActivity dns = Screens.next(detail, DomainDnsActivity.class);
        // The progress bar goes away once the domain's DNS data has loaded, so callers can read
        // the fields and the list at once.
        Screens.waitFor(() -> dns.findViewById(R.id.domain_dns_progress_bar).getVisibility() == View.GONE);
        return dns;
    }

    private static HostEditorDialog editor(DomainDnsActivity dns) {
        // The dialog fragment is added only after the click that opens it, so this waits for its
        // tag before casting.
        Screens.waitFor(() -> dns.getSupportFragmentManager().findFragmentByTag("host_editor_dialog") != null);
        return (HostEditorDialog) dns.getSupportFragmentManager().findFragmentByTag("host_editor_dialog");
    }

    /** Fills the open host editor and saves it. */
    private static void save(DomainDnsActivity dns, String host, String value, String ttl) {
        // Saving starts a server call and returns; each caller waits for the effect it needs.
        View view = editor(dns).getView();
        ((EditText) view.findViewById(R.id.host_editor_host_edit_text)).setText(host);
        ((EditText) view.findViewById(R.id.host_editor_value_edit_text)).setText(value);
        ((EditText) view.findViewById(R.id.host_editor_ttl_edit_text)).setText(ttl);
        view.findViewById(R.id.host_editor_save_button).performClick();
    }

    private static JsonObject answer(String domain) {
        // Parses the stub registrar's stored DNS text anew on every call, so no stale copy
        // survives between steps.
        return JsonParser.parseString(Registrar.dns(domain)).getAsJsonObject();
    }

    private static JsonObject record(String domain, int index) {
        // Indexes count from 0 in the order the server stores the host records; an index past the
        // end makes Gson throw.
        JsonArray records = answer(domain).getAsJsonArray("host_records");
        return records.get(index).getAsJsonObject();
    }
}
