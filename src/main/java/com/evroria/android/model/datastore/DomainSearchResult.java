/*
 * Stores the rows of one domain search in the domain_search table, one per candidate TLD, with
 * flags for whether each has been searched, is available or is still in progress, plus its price,
 * category and host. The tld column is unique and a conflicting insert fails, so each TLD appears
 * at most once. Static queries list all rows with exact matches first, look rows up by name or
 * TLD, select in-progress rows with an optional limit or TLD list, and split rows by membership in
 * a TLD list. The list queries build their IN clause through queryString.
 */
package com.evroria.android.model.datastore;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evroria.android.model.Money;

import java.util.List;

@Table(name = DomainSearchResult.TABLE)
public class DomainSearchResult extends Model {

    /**
     * Table and column names; CartItem's join also uses TABLE and DOMAIN_NAME.
     */
    public static final String TABLE = "domain_search";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String CATEGORY = "category";
    public static final String SEARCHED = "searched";
    public static final String AVAILABLE = "available";
    public static final String IN_PROGRESS = "in_progress";
    public static final String PRICE = "price";
    public static final String TLD = "tld";
    public static final String EXACT_MATCH = "exact_match";
    public static final String HOST = "host";

    /**
     * Category codes; setCategory(int) maps raw integers back onto these.
     */
    public enum DomainSearchCategory {
        TLD(0), CCTLD(1), GTLD(2);

        private int value;

        DomainSearchCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Indexed because lookups and CartItem's join match on it.
     */
    @Column(index = true, name = DOMAIN_NAME)
    private String domainName;
    @Column(name = CATEGORY)
    private DomainSearchCategory category;
    @Column(name = SEARCHED)
    private boolean searched;
    @Column(name = AVAILABLE)
    private boolean available;
    @Column(name = IN_PROGRESS)
    private boolean inProgress;
    @Column(name = PRICE)
    private Money price;
    /**
     * Unique across the table: saving a second row with an existing TLD fails instead of replacing
     * the first.
     */
    @Column(name = TLD, unique = true, onUniqueConflict = Column.ConflictAction.FAIL)
    private String tld;
    @Column(name = EXACT_MATCH)
    private boolean exactMatch;
    @Column(name = HOST)
    private String host;

    public static List<DomainSearchResult> all() {
        // Booleans are kept as 1 or 0, so DESC lists exact matches before the rest.
        return new Select().from(DomainSearchResult.class).orderBy(DomainSearchResult.EXACT_MATCH + " DESC").execute();
    }

    public static void removeAll() {
        // Deletes every search result row in one statement.
        new Delete().from(DomainSearchResult.class).execute();
    }

    public static DomainSearchResult findByDomainName(String domainName) {
        return new Select().from(DomainSearchResult.class).where(DomainSearchResult.DOMAIN_NAME + " = ?", domainName).executeSingle();
    }

    public static DomainSearchResult findByTld(String tld) {
        return new Select().from(DomainSearchResult.class).where(DomainSearchResult.TLD + " = ?", tld).executeSingle();
    }

    public static List<DomainSearchResult> findAllInProgressDomains() {
        // The in-progress flag is kept as 1 for true.
        return new Select().from(DomainSearchResult.class).where(DomainSearchResult.IN_PROGRESS + " = 1").execute();
    }

    public static List<DomainSearchResult> findInProgressDomains(Integer limit) {
        // Same filter, capped at limit rows; no order is set, so which rows come back is not
        // fixed.
        return new Select().from(DomainSearchResult.class).where(DomainSearchResult.IN_PROGRESS + " = 1").limit(limit).execute();
    }

    public static List<DomainSearchResult> findInProgressDomainsFromList(String[] tlds) {
        String tldList = queryString(tlds);
        // The TLD list is written into the SQL text instead of being bound as arguments, so it
        // passes through queryString first.
        return new Select().from(DomainSearchResult.class).where(TLD + " IN (" + tldList + ") AND " + IN_PROGRESS + " = 1").execute();
    }

    public static List<DomainSearchResult> findTlds(String[] tlds) {
        String tldList = queryString(tlds);
        return new Select().from(DomainSearchResult.class).where(TLD + " IN (" + tldList + ")").execute();
    }

    public static List<DomainSearchResult> findNotTlds(String[] tlds) {
        String tldList = queryString(tlds);
        // Complement of findTlds: rows whose TLD is outside the list.
        return new Select().from(DomainSearchResult.class).where(TLD + " NOT IN (" + tldList + ")").execute();
    }

    /**
     * Builds a comma-separated list of quoted values, so {"com", "net"} becomes "com","net". Each
     * embedded double quote is doubled, a null element becomes the text null in quotes, and an
     * empty array gives an empty string.
     */
    private static String queryString(String[] tlds) {
        StringBuilder tldList = new StringBuilder();
        for (int i = 0; i < tlds.length; i++) {
            // double embedded quotes so a value cannot break out of its literal
            tldList.append("\"" + String.valueOf(tlds[i]).replace("\"", "\"\"") + "\"");
            // A comma goes only between elements, never after the last.
            if (i + 1 < tlds.length) {
                tldList.append(",");
            }
        }
        return tldList.toString();
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public DomainSearchCategory getCategory() {
        return category;
    }

    public void setCategory(DomainSearchCategory category) {
        this.category = category;
    }

    /**
     * Decodes a raw code: 1 gives CCTLD, 2 gives GTLD, and any other value, such as 0 or 7, falls
     * back to TLD.
     */
    public void setCategory(int category) {
        if (category == DomainSearchCategory.CCTLD.getValue()) {
            this.category = DomainSearchCategory.CCTLD;
        } else if (category == DomainSearchCategory.GTLD.getValue()) {
            this.category = DomainSearchCategory.GTLD;
        } else {
            this.category = DomainSearchCategory.TLD;
        }
    }

    public boolean isSearched() {
        return searched;
    }

    public void setSearched(boolean searched) {
        this.searched = searched;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public String getTld() {
        return tld;
    }

    public void setTld(String tld) {
        this.tld = tld;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
