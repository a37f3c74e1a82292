-- Database rows of the demo users of the directory stand-in (stubs/directory/demo.ldif).

-- alice and bob may use appointments (data_r) and tasks (task_r); carol may use neither.
INSERT INTO usr_general_rights (login, data_r, task_r) VALUES
    ('alice', 'y', 'y'),
    ('bob', 'y', 'y'),
    ('carol', 'n', 'n');
