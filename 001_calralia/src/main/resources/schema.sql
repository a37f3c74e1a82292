-- Schema of the groupware database (PostgreSQL). scripts/db.sh loads it into a new database.

-- ids of new objects (NasResultSet.getNextSequenceNumber("serial_id"))
CREATE SEQUENCE serial_id;

-- Appointments. RightsHandle.hasAccess reads intfield01 (id), intfield06 (the id its rights rows
-- are kept under), user_right (owner), group_right ('a' = everyone) and tid (delete right).
CREATE TABLE prg_dates (
    intfield01 bigint PRIMARY KEY,
    intfield06 bigint,
    user_right text,
    group_right text,
    tid text
);

-- Rights rows of RightsHandle, in the column order of its inserts (object_id, group_right,
-- user_right): a group row is (id, group, NULL), a user row (id, NULL, uid), "all" (id, NULL, NULL).
CREATE TABLE prg_date_read (object_id bigint, group_right text, user_right text);
CREATE TABLE prg_date_mod (object_id bigint, group_right text, user_right text);

-- Members of an object and their confirmation; confirm NULL/'n' open, 't' accepted, 'f' declined.
CREATE TABLE prg_dates_members (
    object_id bigint,
    member_uid text,
    member_name text,
    confirm text,
    reason text
);

-- A member's notification (alarm) for an object.
CREATE TABLE prg_date_notification (object_id bigint, member_uid text, notification text);

-- General rights of the users, one column per right; 'y' grants it. Login puts the names of the
-- granted rights into INTRANET-RIGHTS.
CREATE TABLE usr_general_rights (
    login text PRIMARY KEY,
    data_r char(1) DEFAULT 'n',
    task_r char(1) DEFAULT 'n'
);

-- HTML components (issue H) ------------------------------------------------------------------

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
CREATE TABLE prg_projects_read (object_id bigint, group_right text, user_right text);
CREATE TABLE prg_documents (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_documents_read (object_id bigint, group_right text, user_right text);
CREATE TABLE prg_knowledge (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_knowledge_read (object_id bigint, group_right text, user_right text);
CREATE TABLE prg_bookmarks (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_bookmarks_read (object_id bigint, group_right text, user_right text);
CREATE TABLE prg_forums (intfield01 bigint PRIMARY KEY, intfield06 bigint, user_right text, group_right text, field01 text);
CREATE TABLE prg_forum_read (object_id bigint, group_right text, user_right text);
