package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Ermöglicht die (De-)Selektion von Usern und Gruppen per HTML-Formular im Browser.
 */
public class HTMLUserGroupSelect extends TagFillerAdapter {
    /**
     * Option value that stands for "no owner" in the hugsdeleteselected list; updateTempData turns
     * it back into null, so it must never equal a real login.
     */
    private static final String deletelikewrite = "deletelikewrite0123456789";
    private UserGroupHandle ugh;
    private Connection con;
    private String sqlarea;

    private String error;
    /**
     * tp, no and h are set at the start of each putHTML call so that the replace callback can
     * reach them; one instance therefore serves one putHTML call at a time.
     */
    private TemplateParser tp;
    private nasObject no;
    private HashMap h;
    /**
     * Prepared on the first area check and then reused for every later check on this instance.
     */
    private PreparedStatement ps;

    /**
     * Initialisiert ein Temp-Objekt mit den Datenfeldern, die von da an
     * genutzt werden können. Bereits vorhandene Felder werden dabei neu
     * angelegt, so daß dann mit diesem Objekt gearbeitet werden muß.
     * Die Gruppen, in denen der Benutzer ist, werden unselektiert vorgelegt.
     * Sinnvollerweise übergibt man ein nasObject, das gescannt wurde.
     *
     * Die Speichervariablen sind:
     * <OL>
     * <LI>"groups" Gruppen, für die das Item ein 'write' bekommen soll (HashSet(Gruppen, String))</LI>
     * <LI>"groupu" Die anderen Gruppen (HashSet(Gruppen, String))</LI>
     * <LI>"users" FSName und UserLoginIDs, für die das Item ein 'write' bekommen soll (HashMap(String (Userid), String (Username)))</LI>
     * <LI>"useru" FSName und UserLoginIDs, für die das Item kein 'write' bekommen soll (HashMap(String (Userid), String (Username)))</LI>
     * <LI>"opendir" aufgeklappte Unterverzeichnisse im Folderbaum</LI>
     * <LI>"oldowner" Ursprüngliche Treuhänderschaft des Items oder null wenn keiner eingetragen ist</LI>
     * <LI>"selectedowner" Selektierte Treuhänderschaft, wenn null ist, dann gibt es keine</LI>
     * </OL>
     *
     * Es macht Sinn, die öfters zu bekommen (und auch zu setzen):
     * <OL>
     * <LI>"groups" mit {@link #getSelectedGroups(HashMap)} und {@link #setSelectedGroups(HashMap, HashSet)}</LI>
     * <LI>"groupu" mit {@link #getUnselectedGroups(HashMap)} und {@link #setUnselectedGroups(HashMap, HashSet)}</LI>
     * <LI>"users" mit {@link #getSelectedUsers(HashMap)} und {@link #setSelectedUsers(HashMap, HashMap)}</LI>
     * <LI>"useru" mit {@link #getUnselectedFSUsers(HashMap)} und {@link #setUnselectedUsers(HashMap, HashMap)}</LI>
     * <LI>"oldowner" und "selectedowner" mit {@link #setOwner(HashMap, String)} und {@link #getOwner(HashMap)} </LI>
     * </OL>
     * @param no Benutzerobjekt des aktuellen Benutzers, es sollte gescannt sein
     * @param h Temp-Objekt, dessen Datenfelder befüllt werden sollen
     *
     * @see com.calralia.tools.HTMLUserGroupSelect#initiateTempData(String, HashMap)
     */
    public void initiateTempData(nasObject no, HashMap h) {
        // All lists are new objects, so references taken from h before this call no longer belong
        // to h.
        HashSet groups = new HashSet();
        HashSet groupu = new HashSet();
        HashMap users = new HashMap();
        HashMap useru = new HashMap();
        HashSet opendir = new HashSet();
        h.put("groups", groups);
        h.put("groupu", groupu);
        h.put("users", users);
        h.put("useru", useru);
        h.put("opendir", opendir);
        // The owner keys are kept present with null values, meaning no owner.
        h.put("oldowner", null);
        h.put("selectedowner", null);
        // The user's own groups start as unselected; the selected sets start empty.
        groupu.addAll(ugh.getGroupsForUser((String)no.global.get("NAS_USER")));
    }

    /**
     * Initialisiert ein Temp-Objekt mit den Datenfeldern, die von da an
     * genutzt werden können. Bereits vorhandene Felder werden dabei neu
     * angelegt, so daß dann mit diesem Objekt gearbeitet werden muß.
     *
     * Die Speichervariablen sind:
     * <OL>
     * <LI>"groups" Gruppen, für die das Item ein 'write' bekommen soll (HashSet(Gruppen, String))</LI>
     * <LI>"groupu" Die anderen Gruppen (HashSet(Gruppen, String))</LI>
     * <LI>"users" FSName und UserLoginIDs, für die das Item ein 'write' bekommen soll (HashMap(String (Userid), String (Username)))</LI>
     * <LI>"useru" FSName und UserLoginIDs, für die das Item kein 'write' bekommen soll (HashMap(String (Userid), String (Username)))</LI>
     * <LI>"opendir" aufgeklappte Unterverzeichnisse im Folderbaum</LI>
     * <LI>"oldowner" Ursprüngliche Treuhänderschaft des Items oder null wenn keiner eingetragen ist</LI>
     * <LI>"selectedowner" Selektierte Treuhänderschaft, wenn null ist, dann gibt es keine</LI>
     * </OL>
     *
     * Es macht Sinn, die öfters zu bekommen (und auch zu setzen):
     * <OL>
     * <LI>"groups" mit {@link #getSelectedGroups(HashMap)} und {@link #setSelectedGroups(HashMap, HashSet)}</LI>
     * <LI>"groupu" mit {@link #getUnselectedGroups(HashMap)} und {@link #setUnselectedGroups(HashMap, HashSet)}</LI>
     * <LI>"users" mit {@link #getSelectedUsers(HashMap)} und {@link #setSelectedUsers(HashMap, HashMap)}</LI>
     * <LI>"useru" mit {@link #getUnselectedFSUsers(HashMap)} und {@link #setUnselectedUsers(HashMap, HashMap)}</LI>
     * <LI>"oldowner" und "selectedowner" mit {@link #setOwner(HashMap, String)} und {@link #getOwner(HashMap)} </LI>
     * </OL>
     * @param username Benutzername des Benutzers, dessen Gruppen unselektiert
     *  vorgelegt werden sollen
     * @param h Temp-Objekt, dessen Datenfelder befüllt werden sollen
     *
     * @see com.calralia.tools.HTMLUserGroupSelect#initiateTempData(nasObject, HashMap)
     */
    public void initiateTempData(String username, HashMap h) {
        HashSet groups = new HashSet();
        HashSet groupu = new HashSet();
        HashMap users = new HashMap();
        HashMap useru = new HashMap();
        HashSet opendir = new HashSet();
        h.put("groups", groups);
        h.put("groupu", groupu);
        h.put("users", users);
        h.put("useru", useru);
        h.put("opendir", opendir);
        h.put("oldowner", null);
        h.put("selectedowner", null);
        groupu.addAll(ugh.getGroupsForUser(username));
    }

    /**
     * Liefert die selektierten Gruppen.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return Die selektierten Gruppen
     */
    public static HashSet getSelectedGroups(HashMap h) {
        // Returns a copy; changes reach h only through setSelectedGroups.
        return new HashSet((HashSet)h.get("groups"));
    }

    /**
     * Liefert die unselektierten Gruppen.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return Die unselektierten Gruppen
     */
    public static HashSet getUnselectedGroups(HashMap h) {
        return new HashSet((HashSet)h.get("groupu"));
    }

    /**
     * Fügt eine Gruppe zu den nicht selektierten hinzu.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @param group Hinzuzufügende Gruppe
     */
    public static void addSpecialGroup(HashMap h, String group) {
        ((HashSet)h.get("groupu")).add(group);
    }

    /**
     * Liefert die selektierten Benutzer.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return Die selektierten Benutzer
     */
    public static HashSet getSelectedUsers(HashMap h) {
        // Returns only the user ids, without the display names.
        return new HashSet(((HashMap)h.get("users")).keySet());
    }

    /**
     * Liefert die selektierten Benutzer.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return Die selektierten Benutzer
     */
    public static HashMap getSelectedFSUsers(HashMap h) {
        return new HashMap((HashMap)h.get("users"));
    }

    /**
     * Liefert die unselektierten Benutzer.
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return Die unselektierten Benutzer
     */
    public static HashMap getUnselectedFSUsers(HashMap h) {
        return new HashMap((HashMap)h.get("useru"));
    }

    /**
     * Trägt ein, welche Benutzer selektiert sind.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public static void setSelectedUsers(HashMap h, HashMap users) {
        // Stores a copy, so later changes to the passed map do not affect h.
        h.put("users", new HashMap(users));
    }

    /**
     * Trägt ein, welche Benutzer unselektiert sind.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public static void setUnselectedUsers(HashMap h, HashMap users) {
        h.put("useru", new HashMap(users));
    }

    /**
     * Trägt ein, welche Gruppen selektiert sind.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public static void setSelectedGroups(HashMap h, HashSet groups) {
        h.put("groups", new HashSet(groups));
    }

    /**
     * Trägt ein, welche Gruppen unselektiert sind.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public static void setUnselectedGroups(HashMap h, HashSet groups) {
        h.put("groupu", new HashSet(groups));
    }

    /**
     * Ersetzt die selektierten Benutzer; dabei werden deren Namen
     * nachgeschlagen.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public void setSelectedUsers(HashMap h, HashSet users) {
        // The value is the display name; for example the name parts ["Anna", "Berg"] give "Berg,
        // Anna", and ["", "Berg"] give just "Berg".
        HashMap setted = new HashMap();
        Iterator it = users.iterator();
        while (it.hasNext()) {
            String uid = (String)it.next();
            String[] fsname = ugh.getForeSureName(uid);
            if (fsname[0].equals(""))
                setted.put(uid, fsname[1]);
            else
                setted.put(uid, fsname[1]+", "+fsname[0]);
        }
        h.put("users", setted);
    }

    /**
     * Ersetzt die unselektierten Benutzer; dabei werden deren Namen
     * nachgeschlagen.
     *
     * @param h Das Temp-Objekt der Auswahl
     */
    public void setUnselectedUsers(HashMap h, HashSet users) {
        HashMap setted = new HashMap();
        Iterator it = users.iterator();
        while (it.hasNext()) {
            String uid = (String)it.next();
            setted.put(uid, glueForeSureName(ugh.getForeSureName(uid)));
        }
        h.put("useru", setted);
    }

    /**
     * Setzt einen neuen Treuhänder
     *
     * @param h Das Temp-Objekt der Auswahl
     * @param owner Treuhänderbenutzername
     */
    public static void setOwner(HashMap h, String owner) {
        // Sets both keys; oldowner is written only here and decides whether the "loeschen" block
        // is shown.
        h.put("oldowner", owner);
        h.put("selectedowner", owner);
    }

    /**
     * Liest einen sich im Temp-Objekt befindlichen Treuhänder
     *
     * @param h Das Temp-Objekt der Auswahl
     * @return owner Treuhänderbenutzername
     */
    public static String getOwner(HashMap h) {
        return (String)h.get("selectedowner");
    }

    /**
     * Gibt zurück, ob ein Fehler während dem Ausführen der Methode
     * updateTempData(...) aufgetreten ist.
     *
     * @return null oder Fehlertext, wenn ein Fehler aufgetreten ist
     */
    public String getError() {
        return error;
    }

    /**
     * Aktualisiert das Temp-Objekt aufgrund von Benutzeraktionen, die im
     * nasObject vorliegen.
     *
     * @param no scanntes Benutzerobjekt
     * @param h Das Temp-Objekt der Auswahl, welches aktualisiert werden soll
     */
    public void updateTempData(nasObject no, HashMap h) {
        HashSet groupu, opendir;
        int im;
        HashMap useru;

        // Only one of these actions runs per request, in this order of priority; the search
        // replaces the unselected lists instead of merging into them.
        if (no.user.containsKey("hugssearchsubmit")) {
            if (no.user.containsKey("hugsgroupsearch")) {
                groupu = new HashSet();
                groupu.addAll(ugh.searchGroups((String)no.user.get("hugsgroupsearch")));
                // error is only ever set here, never cleared, so it keeps its text across later
                // calls on the same instance.
                if (ugh.isSizeLimit())
                    error = no.getCode("hugs001");
                h.put("groupu", groupu);
            }
            if (no.user.containsKey("hugsusersearch")) {
                useru = new HashMap();
                useru.putAll(ugh.searchFSUidUsers((String)no.user.get("hugsusersearch")));
                if (ugh.isSizeLimit())
                    error = no.getCode("hugs001");
                h.put("useru", useru);
            }
        } else if (no.user.containsKey("hugsgroupstoselected") &&
            no.user.containsKey("hugsgroup")) {

            HashSet groups = (HashSet)h.get("groups");
            groups.add((String) no.user.get("hugsgroup"));
            // Besides the base key, indexed keys hugsgroup0, hugsgroup1, ... are read until the
            // first missing index; with hugsgroup, hugsgroup0 and hugsgroup1 present, three groups
            // are added, and a hugsgroup3 after a missing hugsgroup2 is ignored.
            for (im=0; no.user.containsKey("hugsgroup"+String.valueOf(im)); im++)
                groups.add((String) no.user.get("hugsgroup"+im));
        } else if (no.user.containsKey("hugsdeletegroups") &&
            no.user.containsKey("hugsgroupselected")) {

            HashSet groups = (HashSet)h.get("groups");
            groups.remove((String) no.user.get("hugsgroupselected"));
            for (im=0; no.user.containsKey("hugsgroupselected"+String.valueOf(im)); im++)
                groups.remove((String) no.user.get("hugsgroupselected"+String.valueOf(im)));
        } else if (no.user.containsKey("hugsgroupshowuser") &&
            no.user.containsKey("hugsgroup")) {

            useru = new HashMap();
            // The "all" group is never expanded into members; the unselected users are replaced by
            // the members of the chosen groups.
            if (!no.getCode("all").equals(no.user.get("hugsgroup"))) {
                useru.putAll(ugh.getFSUsersInGroup((String)no.user.get("hugsgroup")));
                if (ugh.isSizeLimit())
                    error = no.getCode("hugs001");
            }
            for (im=0; no.user.containsKey("hugsgroup"+im); im++) {
                if (no.getCode("all").equals(no.user.get("hugsgroup"+im)))
                    continue;
                useru.putAll(ugh.getFSUsersInGroup((String)no.user.get("hugsgroup"+im)));
                if (ugh.isSizeLimit())
                    error = no.getCode("hugs001");
            }
            h.put("useru", useru);
        } else if (no.user.containsKey("hugsusertoselected") &&
            no.user.containsKey("hugsuser")) {

            HashMap users = (HashMap)h.get("users");
            useru = (HashMap)h.get("useru");
            // The display name is taken from the unselected users; a uid not listed there is
            // stored with a null name.
            users.put(no.user.get("hugsuser"), useru.get(no.user.get("hugsuser")));
            for (im=0; no.user.containsKey("hugsuser"+String.valueOf(im)); im++)
                users.put(no.user.get("hugsuser"+im), useru.get(no.user.get("hugsuser"+im)));
        } else if (no.user.containsKey("hugsdeleteuser") &&
            no.user.containsKey("hugsuserselected")) {

            HashMap users = (HashMap)h.get("users");
            users.remove(no.user.get("hugsuserselected"));
            for (im=0; no.user.containsKey("hugsuserselected"+String.valueOf(im)); im++)
                users.remove(no.user.get("hugsuserselected"+String.valueOf(im)));
        } else if (no.user.containsKey("hugstoselected")) {
            HashSet groups = (HashSet)h.get("groups");
            HashMap users = (HashMap)h.get("users");
            if (no.user.containsKey("hugsdirgrp"))
                groups.add(no.user.get("hugsdirgrp"));
            if (no.user.containsKey("hugsdirusr")) {
                String key = (String)no.user.get("hugsdirusr");
                String[] fsname = ugh.getForeSureName(key);
                if (!fsname[0].equals(""))
                    users.put(key, fsname[1]+", "+fsname[0]);
                else
                    users.put(key, fsname[1]);
            }
            // The loop goes on as long as either an indexed group or an indexed user key exists
            // for the current index.
            for (im=0; no.user.containsKey("hugsdirgrp"+String.valueOf(im))
                || no.user.containsKey("hugsdirusr"+String.valueOf(im)); im++) {
                if (no.user.containsKey("hugsdirgrp"+String.valueOf(im)))
                    groups.add(no.user.get("hugsdirgrp"+String.valueOf(im)));
                if (no.user.containsKey("hugsdirusr"+String.valueOf(im))) {
                    String key = (String)no.user.get("hugsdirusr"+String.valueOf(im));
                    String[] fsname = ugh.getForeSureName(key);
                    if (!fsname[0].equals(""))
                        users.put(key, fsname[1]+", "+fsname[0]);
                    else
                        users.put(key, fsname[1]);
                }
            }
        }
        // The owner choice is evaluated after, and independently of, the action branch above.
        if (no.user.containsKey("hugsdeleteselected")) {
            String select = (String)no.user.get("hugsdeleteselected");
            if (deletelikewrite.equals(select))
                h.put("selectedowner", null);
            else
                h.put("selectedowner", select);
        }
        opendir = (HashSet)h.get("opendir");
        // Clicking a group name in the folder tree sends hugsdir; a second click on the same group
        // closes it again.
        if (no.user.containsKey("hugsdir")) {
            String dir = (String)no.user.get("hugsdir");
            if (opendir.contains(dir))
                opendir.remove(dir);
            else
                opendir.add(dir);
        }
    }

    /**
     * Schreibt das HTML-Script, welches eine sehr komplexe UserGroupSelect
     * bereitstellt, in den Servletausgabestrom, welcher in die nasObject-
     * Klasse verpackt wurde.
     *
     * @param no Benutzerobjekt des Benutzers, der gerade eine Seite anfordert
     * @param h das Temp-Objekt.
     *  <A HREF="#initiateTempData(nasObject, HashMap)">initiateTempData(nasObject, HashMap)</A>
     *
     * @param f Dateizeiger auf Template-Datei, welches fast 1:1 übernommen
     *  wird, außer daß einige Tags durch entsprechende Daten ersetzt
     *  werden.
     */
    public void putHTML(nasObject no, HashMap h, File f) {
        try {
            // Template is read and written as UTF-8; no and h must be set before parse, since
            // parse calls replace for each tag.
            tp = new TemplateParser("UTF-8","UTF-8", f, no.out);
            tp.readRepeats();
            this.no = no;
            this.h = h;
            tp.parse(this);
            // On an IOException the parser is not closed, and the error goes only to standard
            // output.
            tp.close();
        } catch (IOException ie) {
            System.out.println("Error while reading/writing usergroupselect template!");
            System.out.println(ie.getMessage());
        }
    }

    /**
     * Both variants render the same way; the template file decides which selection is shown.
     */
    public void putHTMLSearchSelect(nasObject no, HashMap h, File f) {
        putHTML(no, h, f);
    }

    public void putHTMLDirectorySelect(nasObject no, HashMap h, File f) {
        putHTML(no, h, f);
    }

    /**
     * Interne Methode, die aufgerufen wird von <A HREF="#putHTML(nasObject, HashMap, File)">putHTML(nasObject, HashMap, File)</A>
     * um Daten auszutauschen.
     *
     * @param tag Der Tag, für den die Daten einzufügen sind
     * @return liefert den Text, womit der Tag ersetzt werden soll
     */
    public String replace(String tag) {
        return replaceTag(tag, no, h);
    }

    private final String replaceTag(String tag, nasObject no, HashMap h) {
        Object[] groupu;
        String owner;
        StringBuffer sb = new StringBuffer();
        int i;
        HashMap useru, users;
        String imagedir, uid;
        FolderNode root, group, fuser;
        Map groupusers;
        Iterator it;
        HashSet opendir;

        if (tag.equals("hugsgroup")) {
            // Groups are sorted by name; a group without area access keeps its label but gets an
            // empty value and is disabled, while the "all" group is always selectable.
            groupu = ((HashSet)h.get("groupu")).toArray();
            Arrays.sort(groupu);
            for (i=0; i<groupu.length; i++) {
                sb.append("<option value=\"");
                if (no.getCode("all").equals((String)groupu[i])==true ||
                    hasGroupAreaAccess((String)groupu[i])==true)
                    sb.append(TagConvert.removeSpecialTags((String)groupu[i])).append("\"");
                else
                    sb.append("\" style=\"color:#b3b3b3\" disabled");
                sb.append(">").append(TagConvert.removeSpecialTags((String)groupu[i])).append("</option>\n");
            }
        } else if (tag.equals("hugsgroupselected")) {
            Object[] groups = ((HashSet)h.get("groups")).toArray();
            Arrays.sort(groups);
            for (i=0; i<groups.length; i++)
                sb.append("<option value=\"").append(TagConvert.removeSpecialTags((String)groups[i])).append("\">")
                  .append(TagConvert.removeSpecialTags((String)groups[i])).append("</option>\n");
        } else if (tag.equals("hugsgroupsearch")) {
            if (no.user.containsKey("hugssearchsubmit") &&
                no.user.containsKey("hugsgroupsearch"))
                sb.append(TagConvert.removeSpecialTags((String)no.user.get("hugsgroupsearch")));
        } else if (tag.equals("hugsuser")) {
            useru = (HashMap)h.get("useru");
            // The array has exactly one slot per map entry; sorting uses FSNameAndUID, that is the
            // display name, not the uid.
            FSNameAndUID[] user = new FSNameAndUID[useru.size()];

            it = useru.keySet().iterator();
            i = 0;
            for (Object key; it.hasNext(); ) {
                key = it.next();
                user[i] = new FSNameAndUID((String)key, (String)useru.get(key));
                i++;
            }

            Arrays.sort(user);
            for (i=0; i<user.length; i++) {
                sb.append("<option value=\"");
                if (hasUserAreaAccess(user[i].getUID())==true)
                    sb.append(TagConvert.removeSpecialTags(user[i].getUID())).append("\"");
                else
                    sb.append("\" style=\"color:#b3b3b3\" disabled");
                sb.append(">").append(TagConvert.removeSpecialTags(user[i].getFSName()))
                  .append("</option>\n");
            }
        } else if (tag.equals("hugsuserselected")) {
            users = (HashMap)h.get("users");
            FSNameAndUID[] user = new FSNameAndUID[users.size()];

            it = users.keySet().iterator();
            i = 0;
            for (Object key; it.hasNext(); ) {
                key = it.next();
                user[i] = new FSNameAndUID((String)key, (String)users.get(key));
                i++;
            }

            Arrays.sort(user);
            for (i=0; i<user.length; i++) {
                sb.append("<option value=\"").append(TagConvert.removeSpecialTags(user[i].getUID()))
                  .append("\">").append(TagConvert.removeSpecialTags(user[i].getFSName()))
                  .append("</option>\n");
            }
        } else if (tag.equals("hugsdeleteselected")) {
            // Owner candidates are the current user, the selected owner, the members of all
            // selected groups and the selected users; keyed by uid, so each user appears once and
            // a later putAll replaces an earlier name.
            owner = (String)h.get("selectedowner");
            users = new HashMap();
            users.put(no.getUser(), glueForeSureName(ugh.getForeSureName(no.getUser())));
            if (owner!=null)
                users.put(owner, glueForeSureName(ugh.getForeSureName(owner)));
            HashSet groups = (HashSet)h.get("groups");
            // If "all" is selected, group members are not expanded, so only the current user, the
            // owner and the explicitly selected users are offered.
            if (!groups.contains(no.getCode("all"))) {
                for (it=groups.iterator(); it.hasNext(); ) {
                    users.putAll(ugh.getFSUsersInGroup((String)it.next()));
                }
            }
            users.putAll((HashMap)h.get("users"));

            FSNameAndUID[] userlist = new FSNameAndUID[users.size()];
            i = 0;
            for (it=users.keySet().iterator(); it.hasNext(); ) {
                Object key = it.next();
                userlist[i] = new FSNameAndUID((String)key, (String)users.get(key));
                i++;
            }

            Arrays.sort(userlist);
            // The "no owner" entry always comes first and is preselected when no owner is chosen.
            sb.append("<option value=\"").append(deletelikewrite).append("\"");
            if (owner==null)
                sb.append(" selected");
            sb.append(">").append(no.getCode("hugs002")).append("</option>\n");
            for (i=0; i<userlist.length; i++) {
                sb.append("<option value=\"");
                if (hasUserAreaAccess(userlist[i].getUID())==true)
                    sb.append(TagConvert.removeSpecialTags(userlist[i].getUID())).append("\"");
                else
                    sb.append("\" style=\"color:#b3b3b3\" disabled");
                // Only the current owner, if any, is preselected.
                if (owner!=null && owner.equals(userlist[i].getUID())==true)
                    sb.append(" selected");
                sb.append(">").append(TagConvert.removeSpecialTags(userlist[i].getFSName()))
                  .append("</option>\n");
            }
        } else if (tag.equals("hugsusersearch")) {
            if (no.user.containsKey("hugssearchsubmit") && no.user.containsKey("hugsusersearch"))
                sb.append(TagConvert.removeSpecialTags((String)no.user.get("hugsusersearch")));
        } else if (tag.equals("directory")) {
            // All tree images are expected in the "directory" subfolder of the image directory.
            imagedir = new StringBuffer().append(nasObject.imgDir).append("directory/").toString();
            Folder fold = new Folder();
            fold.setEmptyImage(new StringBuffer(imagedir).append("empty.png").toString());
            fold.setLineImage(new StringBuffer(imagedir).append("menu_line.png").toString());
            fold.setRootImage(new StringBuffer(imagedir).append("menu_root.png").toString());
            fold.setTDAttributes("nowrap");
            fold.setSorted(true);
            root=new FolderNode();
            fold.setRoot(root);
            root.setFolder();
            root.setMiddleFolderImageClosed(new StringBuffer(imagedir).append("menu_plus.png").toString());
            root.setMiddleFolderImageOpen(new StringBuffer(imagedir).append("menu_minus.png").toString());
            root.setMiddleEntryImage(new StringBuffer(imagedir).append("menu_tline.png").toString());
            root.setEndFolderImageClosed(new StringBuffer(imagedir).append("menu_plus_end.png").toString());
            root.setEndFolderImageOpen(new StringBuffer(imagedir).append("menu_minus_end.png").toString());
            root.setEndEntryImage(new StringBuffer(imagedir).append("menu_lline.png").toString());

            Object[] gruppen = ugh.getGroups().toArray();
            boolean offen;
            int zahl;
            opendir = (HashSet)h.get("opendir");
            for (i=0; i<gruppen.length;i++) {
                offen = opendir.contains(gruppen[i]);

                // Each node takes the image settings of root, so they must be set on root before
                // cloning.
                group = root.cloneWithImages();
                group.setFolder();
                group.setSortText((String)gruppen[i]);
                // The count shown behind the group name is the size of getUsersInGroup,
                // independent of the size limit of the member listing.
                zahl = ugh.getUsersInGroup((String)gruppen[i]).toArray().length;
                String entrytext = new StringBuffer("<input type=\"checkbox\" name=\"hugsdirgrp\" value=\"").append(TagConvert.removeSpecialTags((String)gruppen[i])).append("\" align=\"middle\"").toString();
                if (hasGroupAreaAccess((String)gruppen[i])==false)
                    entrytext = new StringBuffer(entrytext).append(" disabled").toString();
                entrytext = new StringBuffer(entrytext).append(">&nbsp;").append(TagConvert.removeSpecialTags((String)gruppen[i])).append(" (").append(String.valueOf(zahl)).append(')').toString();
                group.setEntryText(entrytext);
                // The link puts the group name into the hidden hugsdir field and submits the first
                // form, which updateTempData uses to toggle the group.
                group.setHREF(new StringBuffer("javascript:document.forms[0].hugsdir.value='").append(HTMLTools.escapeScriptString((String)gruppen[i])).append("';document.forms[0].submit();").toString());

                if (offen) {
                    groupusers = ugh.getFSUsersInGroup((String)gruppen[i]);
                    // When the member list hit the size limit, a note entry with sort text "1" is
                    // added to the opened group.
                    if (ugh.isSizeLimit()) {
                        fuser = root.cloneWithImages();
                        fuser.setEntry();
                        fuser.setSortText("1");
                        fuser.setEntryText(new StringBuffer("&nbsp;").append(no.getCode("hugs001")).toString());
                        group.addSubFolder(fuser);
                    }
                    for (it=groupusers.keySet().iterator(); it.hasNext(); ) {
                        uid = (String)it.next();

                        fuser = root.cloneWithImages();
                        fuser.setEntry();
                        fuser.setSortText((String)groupusers.get(uid));
                        entrytext = new StringBuffer("<input type=\"checkbox\" name=\"hugsdirusr\" value=\"").append(TagConvert.removeSpecialTags(uid)).append("\" align=\"middle\"").toString();
                        if (hasUserAreaAccess(uid)==false)
                            entrytext = new StringBuffer(entrytext).append(" disabled").toString();
                        entrytext = new StringBuffer(entrytext).append(">&nbsp;").append(TagConvert.removeSpecialTags((String)groupusers.get(uid))).toString();
                        fuser.setEntryText(entrytext);
                        group.addSubFolder(fuser);
                    }
                }

                root.addSubFolder(group);
            }
            sb.append(fold.getFolders2());
        } else if (tag.equals("loeschen")) {
            // The repeat block "loeschen" is written only when there was no owner or the owner is
            // the current user; it goes straight to the output through tp, so this tag itself
            // returns an empty string.
            owner = (String)h.get("oldowner");
            if (owner==null || owner.equals(no.getUser())) {
                for (it=tp.getRepeat("loeschen").iterator(); it.hasNext(); ) {
                    String line = (String)it.next();
                    try {
                        tp.parse(this, line);
                    } catch (IOException ie) {
                        System.out.println("Error while reading/writing usergroupselect template!");
                        System.out.println(ie.getMessage());
                    }
                }
            }
        } else
            sb.append("[LANG-ERR - NO VALID TAG FOUND]");
        return sb.toString();
    }

    /**
     * Same rule as the display names: ["Anna", "Berg"] gives "Berg, Anna", ["", "Berg"] gives
     * "Berg".
     */
    private static final String glueForeSureName(String[] names) {
        String retval;
        if (names[0].equals(""))
            retval = names[1];
        else
            retval = new StringBuffer().append(names[1]).append(", ").append(names[0]).toString();
        return retval;
    }

    private final boolean hasUserAreaAccess(String uid) {
        boolean retval = false;
        String flag;

        // Without a connection or without the flag column, every user counts as having area
        // access.
        if (con==null || sqlarea==null)
            return true;
        try {
            if (ps==null)
                ps = con.prepareStatement(sqlarea);
            ps.setString(1, uid);
            ResultSet rs = ps.executeQuery();
            // Only the first row counts, and only the exact value "y" grants access; no row, a SQL
            // null, any other value or an SQLException all give false.
            if (rs.next()) {
                flag = rs.getString(1);
                if (rs.wasNull()==false)
                    if (flag.equals("y"))
                        retval = true;
            }
        } catch (SQLException se) {
            System.out.println(new StringBuffer("Can't test, if user ").append(uid).append(" has access to an area.").toString());
            System.out.println(se.getMessage());
        }
        return retval;
    }

    /**
     * A group has access as soon as one member has it; the loop stops at the first such member,
     * and an empty group gives false.
     */
    private final boolean hasGroupAreaAccess(String group) {
        Set users = ugh.getUsersInGroup(group);
        boolean z, retval = false;

        for (Iterator it=users.iterator(); it.hasNext() && retval==false;) {
            z = false;
            if ((retval || hasUserAreaAccess((String)it.next())))
                z = true;
            retval = z;
        }
        return retval;
    }

    /**
     * remove all users and groups, which don't exist, and all selected ones,
     * which have no area access.
     * {@link #initiateTempData(nasObject, HashMap)}
     * @param h Temp-Object von denen alle Gruppen und Benutzer, die keine write-Rechte besitzen, entfernt werden sollen
     * @param all Name der 'all'-Gruppe
     */
    public void removeAllWithNoRight(HashMap h, String all) {
        // Works on copies and writes them back; the "all" group is never removed, unselected
        // entries are checked only for existence, selected ones also for area access.
        HashSet groupu = getUnselectedGroups(h);
        HashSet groups;
        Iterator it;
        String group;
        HashMap useru, users;
        String  user;
        for (it=groupu.iterator(); it.hasNext(); ) {
            group = (String)it.next();
            if (all.equals(group)==false && ugh.existsGroup(group)==false)
                it.remove();
        }
        setUnselectedGroups(h, groupu);

        useru = getUnselectedFSUsers(h);
        for (it=useru.keySet().iterator(); it.hasNext(); ) {
            user = (String)it.next();
            if (ugh.existsUser(user)==false)
                it.remove();
        }
        setUnselectedUsers(h, useru);

        groups = getSelectedGroups(h);
        for (it=groups.iterator(); it.hasNext(); ) {
            group = (String)it.next();
            if (all.equals(group)==false)
                if (ugh.existsGroup(group)==false || hasGroupAreaAccess(group)==false)
                it.remove();
        }
        setSelectedGroups(h, groups);

        users = getSelectedFSUsers(h);
        for (it=users.keySet().iterator(); it.hasNext(); ) {
            user = (String)it.next();
            if (ugh.existsUser(user)==false || hasUserAreaAccess(user)==false)
                it.remove();
        }
        setSelectedUsers(h, users);
    }

    private final void resetFields() {
        con = null;
        sqlarea = null;
        error = null;
        tp = null;
        no = null;
        h = null;
        ps = null;
    }

    /**
     * Erzeugt ein neues Objekt, das den Bereichszugriff der Benutzer über
     * die Datenbank prüft.
     * <A HREF="#HTMLUserGroupSelect(UserGroupHandle)">Siehe</A>
     *
     * @param ugh UserGroupHandle-Objekt, das bereits initialisiert sein sollte
     * @param con Verbindung zur Datenbank, aus der die Zugriffsrechte gelesen werden
     * @param sqlarea Name des Flags, das Auskunft über erlaubte area-Zugriffe gibt
     *  (erlaubte Flag ist y, sonst erscheint der Name gesperrt)
     */
    public HTMLUserGroupSelect(UserGroupHandle ugh, Connection con, String  sqlarea) {
        // Clears all fields before the given values are set.
        resetFields();
        this.ugh = ugh;
        this.con = con;
        // The flag name becomes a quoted column name in the query, and the login is compared with
        // LIKE against the bound parameter.
        this.sqlarea = new StringBuffer("select \"").append(sqlarea).append("\" from usr_general_rights where login like ?").toString();
    }

    /**
     * Konstruktor ohne Prüfung des Bereichszugriffs; alle Benutzer gelten
     * als berechtigt.
     * Bei allen hier vorgestellten Konstruktoren ist
     * {@link #initiateTempData(nasObject, HashMap)} zu rufen, bevor die
     * Methoden {@link #putHTMLSearchSelect(nasObject, HashMap, File)} oder
     * {@link #putHTMLDirectorySelect(nasObject, HashMap, File)} aufgerufen
     * wird. Anschließend sollte das Temp-Objekt mit
     * {@link #updateTempData(nasObject, HashMap)} aktualisiert werden.
     *
     * @param ugh UserGroupHandle-Objekt, das bereits initialisiert sein sollte
     */
    public HTMLUserGroupSelect(UserGroupHandle ugh) {
        resetFields();
        this.ugh = ugh;
    }

    /**
     * Orders by display name only; fsname must not be null, or compareTo fails.
     */
    private class FSNameAndUID implements Comparable {
        private String fsname;
        private String uid;

        String getFSName() {
            return fsname;
        }
        String getUID() {
            return uid;
        }
        public int compareTo(Object o) throws ClassCastException {
            FSNameAndUID other = (FSNameAndUID) o;
            return fsname.compareTo(other.getFSName());
        }
        FSNameAndUID(String uid, String fsname) {
            this.uid = uid;
            this.fsname = fsname;
        }
    }
}
