-- Schema of the groupware database (PostgreSQL). scripts/db.sh loads it into a new database.

-- ids of new objects (NasResultSet.getNextSequenceNumber("serial_id"))
CREATE SEQUENCE serial_id;

-- Appointments (OXAppointment, CalendarEdit). RightsHandle.hasAccess reads intfield01 (id),
-- intfield06 (the id its rights rows are kept under), user_right (owner), group_right ('a' =
-- everyone, 's' = private) and tid (delete right). fid is the folder of the appointment; times are
-- UTC. field03 shown_as ('data1'..'data4'), field05 full time (any value), field01 title, field02
-- location, field04 note, field10 categories, intfield07 attachments (0 none).
-- A series: its master row has intfield02 (the series id) = its own intfield01 and intfield05
-- (the position) = 0; intfield02 is NULL for an appointment that is no series. field06 of the
-- master keeps the recurrence as "<type>[;interval=n][;days=n][;day_in_month=n][;month=n][;until=ms]"
-- (OXCalendar.writeRecurrenceData): type daily, weekly, monthly or yearly; days the weekday mask
-- SU=1 MO=2 TU=4 WE=8 TH=16 FR=32 SA=64, 127 = by day of the month; day_in_month the day of the
-- month, or with one weekday the n-th such weekday (5 = the last); month 1-12; until the last day
-- (epoch ms). The occurrences are numbered from 1 (the first on or after the master's start, in
-- GMT) and keep the master's time of day and length. A changed occurrence is a row of its own with
-- the series id in intfield02 and its position in intfield05; the master lists the changed
-- positions in field08, the deleted ones in field07 (comma separated).
CREATE TABLE prg_dates (
    intfield01 bigint PRIMARY KEY,
    intfield02 bigint,
    intfield04 integer,
    intfield05 integer,
    intfield06 bigint,
    intfield07 integer DEFAULT 0,
    creating_date timestamp,
    created_from text,
    changing_date timestamp,
    changed_from text,
    fid integer,
    timestampfield01 timestamp,
    timestampfield02 timestamp,
    field01 text,
    field02 text,
    field03 text,
    field04 text,
    field05 text,
    field06 text,
    field07 text,
    field08 text,
    field10 text,
    user_right text,
    group_right text,
    tid text
);

-- Rights rows of RightsHandle, in the column order of its inserts (object_id, group_right,
-- user_right): a group row is (id, group, NULL), a user row (id, NULL, uid), "all" (id, NULL, NULL).
-- oid numbers the rows, as the system column oid of older PostgreSQL did: NasResultSet
-- .isUserAllowedToEdit selects it from a rights table.
CREATE TABLE prg_date_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_date_mod (object_id bigint, group_right text, user_right text, oid serial);

-- Members of an object and their confirmation; confirm NULL/'n' open, 't' accepted, 'f' declined.
-- pfid is the folder the appointment shows in for the member: in a public folder that folder, in a
-- private folder that folder for its owner and the member's standard calendar folder for the others.
CREATE TABLE prg_dates_members (
    object_id bigint,
    member_uid text,
    member_name text,
    confirm text,
    reason text,
    pfid integer
);

-- The resources of an appointment: user_right a resource, group_right a resource group.
CREATE TABLE prg_date_resources (object_id bigint, user_right text, group_right text);

-- A member's notification (alarm, minutes before the start) for an object.
CREATE TABLE prg_date_notification (object_id bigint, member_uid text, notification integer);

-- Deleted appointments and their members (DeleteObjects.delAppointment), with the same columns;
-- changing_date is the time of the delete.
CREATE TABLE del_dates (LIKE prg_dates);
CREATE TABLE del_dates_members (LIKE prg_dates_members);

-- General rights of the users, one column per right; 'y' grants it. Login puts the names of the
-- granted rights into INTRANET-RIGHTS.
CREATE TABLE usr_general_rights (
    login text PRIMARY KEY,
    data_r char(1) DEFAULT 'n',
    task_r char(1) DEFAULT 'n'
);

-- Folders (OXFolder, OXFolderTools, OXFolderAction). fuid is the folder id (from serial_id),
-- parent the id of the folder above (0 at the top). module: calendar, task, contact or unbound;
-- type: private, public or system. default_flag marks a user's standard folder of a module
-- (creator is the user). The system folders have type system and the fname that
-- OXFolderTools.getSystemFolders looks for: private, public, shared, system, global (global
-- address book), ldap (internal users), unbound. Times are UTC.
CREATE TABLE oxfolder_tree (
    fuid integer PRIMARY KEY,
    parent integer NOT NULL,
    fname text NOT NULL,
    module text,
    type text NOT NULL,
    default_flag boolean NOT NULL DEFAULT false,
    creator text,
    owner text,
    created_from text,
    creating_date timestamp,
    changed_from text,
    changing_date timestamp
);

-- Deleted folders, with the same columns; changing_date is the time of the delete.
CREATE TABLE del_oxfolder_tree (LIKE oxfolder_tree);

-- The permission rows of a folder (pid): entity is a uid, a group or all_ox_users_and_ox_groups.
-- role: 256 user, 512 group, 1024 shared with the entity, 2048 shared with a group, 32768 admin,
-- 65536 admin group. fp (folder): 0 none, 2 see the folder, 4 create objects, 8 create
-- subfolders, 128 folder admin. orp, owp, odp (read, write, delete objects): 0 none, 2 own
-- objects, 4 all objects, 128 admin.
CREATE TABLE oxfolder_permissions (
    puid integer PRIMARY KEY DEFAULT nextval('serial_id'),
    pid integer NOT NULL,
    entity text NOT NULL,
    role integer NOT NULL,
    fp integer NOT NULL DEFAULT 0,
    orp integer NOT NULL DEFAULT 0,
    owp integer NOT NULL DEFAULT 0,
    odp integer NOT NULL DEFAULT 0
);

-- HTML components ------------------------------------------------------------------

-- Notes of an object (HTMLNoticeList): sid is the id of the object (text, compared with like),
-- created_from the creator, field01 the title, field02 the description; group_right 'a' = everyone
-- reads the note, 's' = only user_right.
CREATE TABLE prg_notes (
    intfield01 bigint PRIMARY KEY,
    sid text,
    created_from text,
    field01 text,
    field02 text,
    creating_date timestamp,
    user_right text,
    group_right text
);

-- Links between objects (AttachmentsDBSupport, HTMLLinkSite): id and table of the source and of
-- the target, and the column that names each (src_field, trg_field).
CREATE TABLE sys_linkage (
    intfield01 bigint PRIMARY KEY,
    source_id bigint,
    src_table text,
    src_field text,
    target_id bigint,
    trg_table text,
    trg_field text
);

-- The objects that only HTMLLinkSite reads: id, rights as in prg_dates, field01 names the object;
-- their read rights rows as prg_date_read (prg_forums has prg_forum_read).
CREATE TABLE prg_projects (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_projects_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_documents (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_documents_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_knowledge (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_knowledge_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_bookmarks (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_bookmarks_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_forums (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_forum_read (object_id bigint, group_right text, user_right text, oid serial);
CREATE TABLE prg_contacts (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_contacts_read (object_id bigint, group_right text, user_right text, oid serial);

-- Tasks ----------------------------------------------------------------------------

-- Tasks (OXTask, TasksNewEdit), in the column order of OXTask's select list. intfield01 is the id
-- (from serial_id), fid the folder the task is saved into, created_from/changed_from uids, times
-- UTC. timestampfield01 start, 02 end, 03 date completed; intfield02-05 target and actual costs
-- and durations (fractions); intfield06 rightsid (unused); intfield07 attachment flag (0 none);
-- field01 title, 02 note, 03 project id, 04 priority (1-3), 05 percent complete (0-100), 06
-- duration type (M, H, D), 08 type of costs, 09 currency, 10 categories, 12 status (1-5), 13 trip
-- meter, 14 billing information, 15 companies; group_right 's' private, 'a' not; user_right the
-- user who made it (as in prg_dates).
-- field11 (recurrence_type) holds the recurrence as OXCalendar.writeRecurrenceData gives it
-- ("<type>[;interval=n][;days=n][;day_in_month=n][;month=n][;until=ms]"): TasksNewEdit stores
-- that value in place of the plain name (daily, weekly, monthly, yearly) that OXTask.save copies.
CREATE TABLE prg_tasks (
    creating_date timestamp,
    created_from text,
    changing_date timestamp,
    changed_from text,
    fid integer,
    timestampfield01 timestamp,
    timestampfield02 timestamp,
    timestampfield03 timestamp,
    intfield01 bigint PRIMARY KEY,
    intfield02 real,
    intfield03 real,
    intfield04 real,
    intfield05 real,
    intfield06 bigint,
    intfield07 integer DEFAULT 0,
    field01 text,
    field02 text,
    field03 text,
    field04 text,
    field05 text,
    field06 text,
    field08 text,
    field09 text,
    field10 text,
    field11 text,
    field12 text,
    field13 text,
    field14 text,
    field15 text,
    group_right text,
    user_right text
);

-- Members of a task (the creator, the participants, in a private folder its owner) and their
-- confirmation (NULL/'n' open, 't' accepted, 'f' declined, with a reason); pfid is the folder the
-- task shows in for the member (0 none: the task is in a public folder).
CREATE TABLE prg_tasks_members (
    object_id bigint,
    member_uid text,
    confirm text,
    reason text,
    pfid integer DEFAULT 0
);

-- The read rights rows of tasks, as prg_date_read (HTMLLinkSite).
CREATE TABLE prg_tasks_read (object_id bigint, group_right text, user_right text, oid serial);

-- A member's alarm (notification) for a task.
CREATE TABLE prg_tasks_notification (object_id bigint, member_uid text, notification integer);

-- Deleted tasks and their members (DeleteObjects.delTask), with the same columns in the same
-- order; changing_date is the time of the delete.
CREATE TABLE del_tasks (LIKE prg_tasks);
CREATE TABLE del_tasks_members (LIKE prg_tasks_members);

-- iCal import: SloxServlet.existsObject looks an id up as "intfield01 LIKE '<id>'"; the
-- ids are bigint, which has no LIKE here. This LIKE compares the id's text with the pattern.
CREATE FUNCTION bigint_like(bigint, text) RETURNS boolean AS 'SELECT $1::text LIKE $2' LANGUAGE sql IMMUTABLE;
CREATE OPERATOR ~~ (LEFTARG = bigint, RIGHTARG = text, FUNCTION = bigint_like);
