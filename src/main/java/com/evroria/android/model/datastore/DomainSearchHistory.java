/*
 * Records each searched domain together with the time of the search in the domain_search_history
 * table, and offers newest-first listing, lookup by name or id, and bulk deletion.
 */
package com.evroria.android.model.datastore;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = DomainSearchHistory.TABLE)
public class DomainSearchHistory extends Model {
    public static final String TABLE = "domain_search_history";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String DATE = "date";

    @Column(name = DOMAIN_NAME)
    private String domainName;
    @Column(name = DATE)
    private Date date;

    public static List<DomainSearchHistory> all() {
        // DATE DESC puts the most recent search first.
        return new Select().from(DomainSearchHistory.class).orderBy(DomainSearchHistory.DATE + " DESC").execute();
    }

    public static void deleteAll() {
        new Delete().from(DomainSearchHistory.class).execute();
    }

    public static DomainSearchHistory findSearchHistoryByDomainName(String domainName) {
        // Returns the first row with exactly this name, or null when none matches.
        try {
            return new Select().from(DomainSearchHistory.class).where("domain_name= ?", domainName).executeSingle();
        } catch (NullPointerException ex) {
            // A NullPointerException from the query is logged with the name and turned into a null
            // result, the same as no match.
            Log.e(DomainSearchHistory.class.toString(), "Problem with execute SQL request " + "domain_name= ?" + domainName + " Exception:" + ex.toString());
            return null;
        }
    }
    public static DomainSearchHistory findSearchHistoryById(long id) {
        return new Select().from(DomainSearchHistory.class).where("id = ?", id).executeSingle();
    }

    /**
     * Stamps the entry with the current time; the row is stored only after save().
     */
    public DomainSearchHistory(String domainName) {
        super();
        this.domainName = domainName;
        this.date = new Date();
    }

    /**
     * No-argument constructor used by ActiveAndroid when it builds instances from query rows.
     */
    public DomainSearchHistory() {
        super();
    }

    public String getDomainName() {
        return domainName;

    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;

    }

    public Date getDate() {
        return date;

    }

    public void setDate(Date date) {
        this.date = date;
    }
}
