/*
 * Builds the two drop-down lists of a group-and-user picker and the map of picked users behind
 * them. prefillObject reads request values from no.user and fills the caller's uid-to-name map
 * from an LDAP search or from the members of a chosen group, or empties it on the delete choice.
 * writeMagicSelect renders the group list, and writeMagicSelected renders that map as a sorted,
 * read-only result list, each leaving its HTML in no.value. State that lasts between requests
 * lives in no.global under "magic_select_ldap_search" and "show_" plus the area. Each LDAP-using
 * method opens a new handle into ugh and closes it again, and exceptions are swallowed.
 */
package com.calralia.tools;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.tag.TagConvert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Class HTMLMagicSelect.
 */
public class HTMLMagicSelect {

    /**
     * User Group Handle.
     */
    private UserGroupHandle ugh;
    
    /**
     * More values.
     */
    private HashMap moreValues = new HashMap();

    /**
     * Adds the line.
     * 
     * @param value
     *            the value
     * @param option
     *            the option
     */
    public void addLine(final String value, final String option) {
        // Entries become extra options at the top of the group list, keyed by option value; adding
        // the same value again replaces its label.
        this.moreValues.put(value, option);
    }

    /**
     * Prefill object.
     * 
     * @param no
     *            the nasObject no
     * @param gsm
     *            the HashMap gsm
     * @param area
     *            the String area
     * 
     * @return the HashMap
     */
    public HashMap prefillObject(final nasObject no, HashMap gsm, final String area) {
        try {
            // The handle is kept in the field so the catch block below can close it when a later
            // call fails.
            this.ugh = Factory.newUserGroupHandle(no.getLDAP());
            // A non-empty search term wins over any magicselect choice, so the two are never
            // applied in the same call.
            if (no.user.containsKey("ldap_search")
                    && ((String) no.user.get("ldap_search")).length() != 0) {
                // Search...
                final Map u = this.ugh.searchFSUidUsers((String) no.user.get("ldap_search"));

                // Search hits are merged into the existing map rather than replacing it, so picks
                // from earlier requests stay.
                final Iterator it = u.keySet().iterator();
                while (it.hasNext()) {
                    final String key = it.next().toString();
                    gsm.put(key, (String) u.get(key));
                }
            } else if (no.user.containsKey("magicselect")
                    && ((String) no.user.get("magicselect")).length() != 0) {
                // Three magicselect cases: the delete sentinel clears everything, the
                // ".ldap_search." sentinel (the remembered search re-selected) changes nothing,
                // and any other value is taken as a group name whose members are added.
                if (((String) no.user.get("magicselect")).equals("---DELETE---")) {
                    // The caller's map is not emptied; a new one is returned instead, so the
                    // caller must use the return value.
                    gsm = new HashMap();
                    no.global.remove("magic_select_ldap_search");
                    no.global.remove(area + "_SELECTION_DRAFT_ID");
                    no.global.remove("show_" + area);
                } else if (!((String) no.user.get("magicselect")).equals(".ldap_search.")) {
                    // Get Users in group
                    final Map u = this.ugh.getFSUsersInGroup((String) no.user.get("magicselect"));
                    final Iterator it = u.keySet().iterator();
                    while (it.hasNext()) {
                        final String key = it.next().toString();
                        gsm.put(key, (String) u.get(key));
                    }
                }
            }

            // Checked after the branches, so a delete in the same request still ends with "show_"
            // plus the area set again.
            if (no.user.containsKey("show_ldap_user")) {
                no.global.put("show_" + area, "true");
            }

            // On an exception this close is skipped, and the catch block closes the handle
            // instead.
            this.ugh.close();
        } catch (final Exception e) {
            if (this.ugh != null)
                this.ugh.close();
        }
        // Returns the original map with any additions, a new empty map after a delete, or whatever
        // was added before an exception.
        return gsm;
    }

    /**
     * Write magic select.
     * 
     * @param no
     *            the nasObject no
     */
    public void writeMagicSelect(final nasObject no) {
        try {
            // mselect stays empty when no group was chosen, so no group option is marked selected.
            this.ugh = Factory.newUserGroupHandle(no.getLDAP());
            final StringBuffer sb = new StringBuffer();
            String mselect = "";
            if (no.user.containsKey("magicselect")
                    && no.user.get("magicselect").toString().length() != 0) {
                mselect = no.user.get("magicselect").toString();
            } else {
                // Without a magicselect value the remembered search is forgotten, so the
                // ".ldap_search." option is not written unless this request has a new
                // search.
                no.global.remove("magic_select_ldap_search");
            }

            sb.append("<select name=\"magicselect\" onChange=\"this.form.submit();\" class=\"select-magic\">\n");
            // HashMap order is unspecified, so these extra options may appear in any order.
            final Iterator it = this.moreValues.keySet().iterator();
            while (it.hasNext()) {
                final String tmp = it.next().toString();
                if (mselect.equals(tmp)) {
                    sb.append("<option value=\"" + tmp + "\" selected>"
                            + this.moreValues.get(tmp).toString()
                            + "</option>\n");
                } else {
                    sb.append("<option value=\"" + tmp + "\">"
                            + this.moreValues.get(tmp).toString()
                            + "</option>\n");
                }
            }

            // The empty-value option labelled with the user's full name means "no group".
            sb.append("<option value=\"\">"
                    + TagConvert.removeSpecialTags(no.global.get("FULLNAME")
                            .toString()) + "</option>\n");

            // Choosing this value makes prefillObject clear the picked users and the stored search
            // state.
            sb.append("<option value=\"---DELETE---\">--- "
                    + no.getCode("msdelete") + "  ---</option>\n");

            // A search from this request wins over the remembered one. It is stored so it
            // stays listed on later pages until cleared.
            if (no.user.containsKey("ldap_search")
                    && ((String) no.user.get("ldap_search")).length() != 0) {
                sb.append("<option value=\".ldap_search.\" selected>"
                        + TagConvert.removeSpecialTags((String) no.user.get("ldap_search"))
                        + "</option>\n");
                // This empty-value entry clears the search the same way as the empty option
                // above.
                sb.append("<option value=\"\">--- " + no.getCode("msdelete")
                        + " ---</option>\n");

                no.global.put("magic_select_ldap_search",
                        (String) no.user.get("ldap_search"));
            } else {
                // With no new search, a search stored by an earlier request stays listed and
                // selected, along with its own clear entry.
                if (no.global.containsKey("magic_select_ldap_search")) {
                    sb.append("<option value=\".ldap_search.\" selected>"
                            + TagConvert.removeSpecialTags((String) no.global
                                    .get("magic_select_ldap_search"))
                            + "</option>\n");
                    sb.append("<option value=\"\">--- "
                            + no.getCode("msdelete") + " ---</option>\n");
                }
            }

            // Groups are sorted in natural string order; each element is cast to String, so a
            // non-String group would end in the catch block with no.value unchanged.
            final Object[] sortArray = this.ugh.getGroups().toArray();
            Arrays.sort(sortArray);

            for (int sa = 0; sa < sortArray.length; sa++) {
                final String g = (String) sortArray[sa];
                // A group is pre-selected only when its name equals the submitted magicselect
                // value exactly.
                if (mselect.equals(g)) {
                    sb.append("<option value=\""
                            + TagConvert.removeSpecialTags(g) + "\" selected>"
                            + TagConvert.removeSpecialTags(g) + "</option>\n");
                } else {
                    sb.append("<option value=\""
                            + TagConvert.removeSpecialTags(g) + "\" >"
                            + TagConvert.removeSpecialTags(g) + "</option>\n");
                }
            }
            sb.append("</select>\n");

            this.ugh.close();

            // Set only after the whole list is built, so a failure leaves the previous no.value in
            // place.
            no.value = sb.toString();
        } catch (final Exception e) {
            if (this.ugh != null)
                this.ugh.close();
        }
    }

    /**
     * Write magic selected.
     * 
     * @param no
     *            the no
     * @param gsm
     *            the gsm
     */
    public void writeMagicSelected(final nasObject no, final HashMap gsm) {
        try {
            // Fill Magic select results
            final StringBuffer sb = new StringBuffer();
            sb.append("<select name=\"magicselected\" class=\"select-magic\">\n");
            // Map keys are uids and values are display names; they are copied into pairs so they
            // can be sorted by name.
            final FSNameAndUID[] user = new FSNameAndUID[gsm.size()];
            final Iterator it = gsm.keySet().iterator();
            int j = 0;
            while (it.hasNext()) {
                final Object key = it.next();
                user[j] = new FSNameAndUID((String) key, (String) gsm
                        .get(key));
                j++;
            }
            // Sorting uses FSNameAndUID.compareTo, so entries appear alphabetically by display
            // name, not by uid.
            Arrays.sort(user);

            // The result header is written only when at least one user is picked; an empty map
            // gives an empty select.
            if (user.length > 0) {
                sb.append("<option value=\"\">" + no.getCode("msresult")
                        + "</option>\n");
                for (j = 0; j < user.length; j++) {
                    // Options are disabled and greyed, so the list only shows the picked users and
                    // submits none of them.
                    sb.append("<option value=\""
                            + TagConvert.removeSpecialTags(user[j].getUID()) + "\" "
                            + "style=\"color:#b3b3b3\" disabled>"
                            + TagConvert.removeSpecialTags(user[j].getFSName())
                            + "</option>\n");
                }
            }

            sb.append("</select>\n");
            // Any exception is ignored and leaves no.value unchanged.
            no.value = sb.toString();
        } catch (final Exception e) {
        }
    }

    /**
     * The Class FSNameAndUID.
     */
    private class FSNameAndUID implements Comparable {

        /**
         * FS Name.
         */
        private String fsname;

        /**
         * UID.
         */
        private String uid;

        /**
         * Gets the FS name.
         * 
         * @return the FS name
         */
        String getFSName() {
            return fsname;
        }

        /**
         * Gets the uID.
         * 
         * @return the uID
         */
        String getUID() {
            return uid;
        }

        /**
         * Compare to.
         * 
         * @param o
         *            the o
         * 
         * @return the int
         * 
         * @throws ClassCastException
         *             the class cast exception
         */
        public int compareTo(final Object o) throws ClassCastException {
            final FSNameAndUID other = (FSNameAndUID) o;
            // Ordering depends on the display name alone; two users with the same name compare as
            // equal and keep no defined order between them.
            return this.fsname.compareTo(other.getFSName());
        }

        /**
         * Instantiates a new fS name and UID.
         * 
         * @param uid
         *            the uid
         * @param fsname
         *            the fsname
         */
        FSNameAndUID(final String uid, final String fsname) {
            // The argument order is uid first, then display name, matching the key and value order
            // of the map in writeMagicSelected.
            this.uid = uid;
            this.fsname = fsname;
        }

    }
}
