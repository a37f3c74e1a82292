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
