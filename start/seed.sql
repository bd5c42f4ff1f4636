-- Seed data standing in for sign-up and project creation, which this backend does not hold: the
-- platform roles, users with each role, one project with a member of each project role, the token
-- settings the sign-in stand-in (stubs TokenMinter) signs with, the project's Python environment
-- "python" on the base image "python", and two jobs of the project: the
-- python app "dashboard" (served by the upstream stand-in on port 18501) and the Ray job "training"
-- with one running execution; the project's brewer serving and an agent; and the operations
-- sign-up and the project's creation would have queued for the services outside the database.
-- Loaded after the application made the tables; loading it again changes nothing (an operation
-- already applied is applied again to the same effect).
INSERT IGNORE INTO bbc_group (gid, group_name) VALUES
  (1001, 'HOPS_ADMIN'), (1002, 'HOPS_USER'), (1003, 'HOPS_SERVICE_USER');

INSERT IGNORE INTO users (uid, username, email, fname, lname, status) VALUES
  (10000, 'admin', 'admin@example.com', 'Ada', 'Admin', 'ACTIVATED_ACCOUNT'),
  (10001, 'alice', 'alice@example.com', 'Alice', 'Owner', 'ACTIVATED_ACCOUNT'),
  (10002, 'bob', 'bob@example.com', 'Bob', 'Scientist', 'ACTIVATED_ACCOUNT'),
  (10003, 'carol', 'carol@example.com', 'Carol', 'Observer', 'ACTIVATED_ACCOUNT'),
  (10004, 'serviceuser', 'serviceuser@example.com', 'Service', 'User', 'ACTIVATED_ACCOUNT'),
  (10005, 'dave', 'dave@example.com', 'Dave', 'Outsider', 'ACTIVATED_ACCOUNT');

INSERT IGNORE INTO user_group (uid, gid) VALUES
  (10000, 1001), (10000, 1002), (10001, 1002), (10002, 1002), (10003, 1002), (10004, 1003), (10005, 1002);

INSERT IGNORE INTO project (id, projectname, owner, created, namespace, online_feature_store_available) VALUES
  (1, 'demo', 10001, NOW(), 'demo', 0);

INSERT IGNORE INTO project_team (project_id, team_member, team_role, added) VALUES
  (1, 10001, 'Data owner', NOW()),
  (1, 10002, 'Data scientist', NOW()),
  (1, 10003, 'Observer', NOW()),
  (1, 10004, 'Data scientist', NOW());

INSERT IGNORE INTO variables (id, value) VALUES
  ('jwt_issuer_key', 'platform'),
  ('jwt_signing_key_name', 'default'),
  ('jwt_signature_algorithm', 'HS512'),
  ('trino_enabled', 'true'),
  ('trino_files_path', '/apps/trino'),
  ('superset_enabled', 'true'),
  ('brewer_enabled', 'true'),
  ('opensearch_https_enabled', 'false');

-- What sign-up and the project's creation would have queued for the services outside the database
-- (Superset, Trino): the admin's account and the demo project's members.
INSERT IGNORE INTO operation_log (id, operation, category, user_id, username, user_groups, project_id,
  project_name, member_role, service_user, created_on) VALUES
  (1, 'CREATE_USER', 'USER_ACCOUNT', 10000, 'admin', 'HOPS_ADMIN,HOPS_USER', NULL, NULL, NULL, 0, NOW()),
  (2, 'ADD_MEMBER', 'PROJECT_MEMBER_MANAGEMENT', 10001, 'alice', 'HOPS_USER', 1, 'demo', 'DATA_OWNER', 0, NOW()),
  (3, 'ADD_MEMBER', 'PROJECT_MEMBER_MANAGEMENT', 10002, 'bob', 'HOPS_USER', 1, 'demo', 'DATA_SCIENTIST', 0, NOW());

INSERT IGNORE INTO base_image (id, name) VALUES (1, 'python');

INSERT IGNORE INTO environment (id, project_id, name, base_image_id, python_version, docker_image) VALUES
  (1, 1, 'python', 1, '3.11', 'demo:python-1');

INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config) VALUES
  (1, 'dashboard', 1, 10001, NOW(), 'PYTHON_APP',
   '{"type":"pythonAppJobConfiguration","appName":"dashboard","appKind":"CUSTOM","appPort":18501}'),
  (2, 'training', 1, 10001, NOW(), 'RAY', '{"type":"rayJobConfiguration","appName":"training"}');

INSERT IGNORE INTO executions (id, job_id, user_id, hdfs_user, submission_time, state, final_status, progress,
    execution_start, execution_stop) VALUES
  (1, 2, 10001, 'demo__alice', NOW(), 'RUNNING', 'UNDEFINED', 0, 0, 0);

-- The project's brewer serving (the model server its chats talk to) and an agent members may select.
INSERT IGNORE INTO serving (id, name, project_id, creator, model_name, model_path, model_version, artifact_version,
    model_framework, model_server, serving_tool, instances) VALUES
  (1, 'brewer', 1, 10001, 'brewer', '/Projects/demo/Models/brewer', 1, 0, 'PYTHON', 'PYTHON', 'KSERVE', 1);

INSERT IGNORE INTO brewer_agent (id, name, repo_url, created) VALUES
  (1, 'data_analyst', 'https://github.com/demo/data-analyst-agent', NOW());
