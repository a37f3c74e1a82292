-- Folders of the demo users of the directory stand-in (stubs/directory/demo.ldif): the system
-- folders that OXFolderTools.getSystemFolders names, each user's standard calendar, task and
-- contact folders, and one public folder, with their permission rows (see schema.sql).

-- new ids (serial_id) start above the ids given here
DO $$ BEGIN PERFORM setval('serial_id', GREATEST((SELECT last_value FROM serial_id), 100)); END $$;

INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, default_flag, creator, owner, created_from, creating_date) VALUES
    (1, 0, 'private', 'unbound', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (2, 0, 'public', 'unbound', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (3, 0, 'shared', 'unbound', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (4, 0, 'system', 'unbound', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (5, 4, 'global', 'contact', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (6, 4, 'ldap', 'contact', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (7, 4, 'unbound', 'unbound', 'system', false, NULL, NULL, NULL, now() AT TIME ZONE 'UTC'),
    (10, 1, 'Calendar', 'calendar', 'private', true, 'alice', 'alice', 'alice', now() AT TIME ZONE 'UTC'),
    (11, 1, 'Tasks', 'task', 'private', true, 'alice', 'alice', 'alice', now() AT TIME ZONE 'UTC'),
    (12, 1, 'Contacts', 'contact', 'private', true, 'alice', 'alice', 'alice', now() AT TIME ZONE 'UTC'),
    (13, 1, 'Calendar', 'calendar', 'private', true, 'bob', 'bob', 'bob', now() AT TIME ZONE 'UTC'),
    (14, 1, 'Tasks', 'task', 'private', true, 'bob', 'bob', 'bob', now() AT TIME ZONE 'UTC'),
    (15, 1, 'Contacts', 'contact', 'private', true, 'bob', 'bob', 'bob', now() AT TIME ZONE 'UTC'),
    (16, 1, 'Calendar', 'calendar', 'private', true, 'carol', 'carol', 'carol', now() AT TIME ZONE 'UTC'),
    (17, 1, 'Tasks', 'task', 'private', true, 'carol', 'carol', 'carol', now() AT TIME ZONE 'UTC'),
    (18, 1, 'Contacts', 'contact', 'private', true, 'carol', 'carol', 'carol', now() AT TIME ZONE 'UTC'),
    (20, 2, 'Team calendar', 'calendar', 'public', false, 'alice', 'alice', 'alice', now() AT TIME ZONE 'UTC');

-- all users see the system folders and may create folders below private and public; the
-- global address book and the internal users are readable
INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES
    (1, 'all_ox_users_and_ox_groups', 512, 8, 0, 0, 0),
    (2, 'all_ox_users_and_ox_groups', 512, 8, 0, 0, 0),
    (3, 'all_ox_users_and_ox_groups', 512, 2, 0, 0, 0),
    (4, 'all_ox_users_and_ox_groups', 512, 2, 0, 0, 0),
    (5, 'all_ox_users_and_ox_groups', 512, 2, 4, 0, 0),
    (6, 'all_ox_users_and_ox_groups', 512, 2, 4, 0, 0),
    (7, 'all_ox_users_and_ox_groups', 512, 2, 0, 0, 0);

-- each user is admin of the own standard folders
INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp)
    SELECT fuid, creator, 32768, 128, 128, 128, 128 FROM oxfolder_tree WHERE default_flag;

-- the public folder: alice is admin; all users see it, create objects in it, read all of them
-- and change and delete their own
INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES
    (20, 'alice', 32768, 128, 128, 128, 128),
    (20, 'all_ox_users_and_ox_groups', 512, 4, 4, 2, 2);
