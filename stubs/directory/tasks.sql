-- A public task folder of the demo users (stubs/directory/demo.ldif), below the system folder
-- public, with its permission rows (see schema.sql): alice is admin; the group sales (bob and
-- carol) sees it, creates tasks in it and reads, changes and deletes its own.

INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, default_flag, creator, owner, created_from, creating_date) VALUES
    (21, 2, 'Team tasks', 'task', 'public', false, 'alice', 'alice', 'alice', now() AT TIME ZONE 'UTC');

INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES
    (21, 'alice', 32768, 128, 128, 128, 128),
    (21, 'sales', 512, 4, 2, 2, 2);
