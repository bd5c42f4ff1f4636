-- Seed data standing in for sign-up and project creation, which this backend does not hold: the
-- platform roles, users with each role, one project with a member of each project role, the token
-- settings the sign-in stand-in (stubs TokenMinter) signs with, the project's Python environment
-- "python" on the base image "python", and two jobs of the project: the
-- python app "dashboard" (served by the upstream stand-in on port 18501) and the Ray job "training"
-- with one running execution, whose dashboard the upstream stand-in serves too; the project's
-- brewer serving and an agent; and the operations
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
    execution_start, execution_stop, ray_dashboard_url) VALUES
  (1, 2, 10001, 'demo__alice', NOW(), 'RUNNING', 'UNDEFINED', 0, 0, 0, 'localhost:18501');

-- The project's brewer serving (the model server its chats talk to, a Knative serving of the cluster
-- serving runtime "brewer-runtime") and an agent members may select.
INSERT IGNORE INTO serving (id, name, project_id, creator, model_name, model_path, model_version, artifact_version,
    model_framework, model_server, serving_tool, serving_runtime, instances) VALUES
  (1, 'brewer', 1, 10001, 'brewer', '/Projects/demo/Models/brewer', 1, 0, 'PYTHON', 'PYTHON', 'KNATIVE',
   'brewer-runtime', 1);

INSERT IGNORE INTO brewer_agent (id, name, repo_url, created) VALUES
  (1, 'data_analyst', 'https://github.com/demo/data-analyst-agent', NOW());

-- 1.15 Feature view query: in the demo project's feature store (whichever id it has: @demo_fs), two
-- cached feature groups, card_transactions (key tx_id, event time ts) and card_holders (key cc_num,
-- event time updated_at), and the feature view card_fraud v1 joining them (maximum feature age one
-- hour; stored serving keys tx_id and, filled from the join, cc_num); on-demand feature groups read
-- through Snowflake data sources (snowflake_a: sf_sales, sf_stores, sf_sales_query with a fixed query,
-- the spine group sf_spine; snowflake_b: sf_other_sales) and one through a JDBC data source
-- (jdbc_sales).
INSERT IGNORE INTO feature_store (id, name, project_id) VALUES (101, 'demo_featurestore', 1);

SET @demo_fs = (SELECT id FROM feature_store WHERE project_id = 1);

INSERT IGNORE INTO cached_feature_group (id, timetravel_format) VALUES (1501, 'HUDI'), (1502, 'HUDI');

INSERT IGNORE INTO cached_feature (id, cached_feature_group_id, name) VALUES
  (1501, 1501, 'tx_id'), (1502, 1501, 'cc_num'), (1503, 1501, 'amount'), (1504, 1501, 'ts'),
  (1505, 1502, 'cc_num'), (1506, 1502, 'age'), (1507, 1502, 'updated_at');

INSERT IGNORE INTO feature_store_connector (id, feature_store_id, name, connector_type) VALUES
  (1501, @demo_fs, 'snowflake_a', 'SNOWFLAKE'), (1502, @demo_fs, 'snowflake_b', 'SNOWFLAKE'),
  (1503, @demo_fs, 'jdbc_a', 'JDBC');

INSERT IGNORE INTO data_source (id, connector_id, table_name, query) VALUES
  (1503, 1501, 'SALES', NULL), (1504, 1501, 'STORES', NULL), (1505, 1502, 'SALES', NULL),
  (1506, 1501, NULL, 'SELECT * FROM SALES WHERE AMOUNT > 0'), (1507, 1501, 'SPINE', NULL),
  (1508, 1503, 'SALES', NULL);

INSERT IGNORE INTO on_demand_feature_group (id, spine) VALUES
  (1503, 0), (1504, 0), (1505, 0), (1506, 0), (1507, 1), (1508, 0);

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, creator, feature_group_type, online_enabled,
    event_time, cached_feature_group_id, on_demand_feature_group_id, data_source_id) VALUES
  (1501, 'card_transactions', 1, @demo_fs, 10001, 'CACHED_FEATURE_GROUP', 0, 'ts', 1501, NULL, NULL),
  (1502, 'card_holders', 1, @demo_fs, 10001, 'CACHED_FEATURE_GROUP', 0, 'updated_at', 1502, NULL, NULL),
  (1503, 'sf_sales', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1503, 1503),
  (1504, 'sf_stores', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1504, 1504),
  (1505, 'sf_other_sales', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1505, 1505),
  (1506, 'sf_sales_query', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1506, 1506),
  (1507, 'sf_spine', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1507, 1507),
  (1508, 'jdbc_sales', 1, @demo_fs, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, NULL, 1508, 1508);

INSERT IGNORE INTO feature_view (id, name, version, feature_store_id, creator, max_feature_age_secs) VALUES
  (1501, 'card_fraud', 1, @demo_fs, 10001, 3600);

INSERT IGNORE INTO training_dataset_join (id, feature_view_id, feature_group_id, idx) VALUES
  (1501, 1501, 1501, 0), (1502, 1501, 1502, 1);

INSERT IGNORE INTO serving_key (id, feature_view_id, feature_group_id, feature_name, prefix, required, join_on,
    join_index, type) VALUES
  (1501, 1501, 1501, 'tx_id', NULL, 1, NULL, 0, 'bigint'),
  (1502, 1501, 1502, 'cc_num', 'c_', 0, 'cc_num', 1, 'string');

-- Feature store metrics: the demo project's feature store with the cached feature groups
-- transactions (online, Hudi: its _hoodie_commit_time column is no feature) and profiles; the
-- feature views fraud (amount, category, age) and profiles (id); the training dataset fraud_1 of
-- fraud; the model fraud_model with version 1 trained on fraud_1 and version 2 trained elsewhere; and
-- the size RonDB reports for the online table of transactions. The rows take the demo project's
-- feature store (made above), whatever its id.

INSERT IGNORE INTO cached_feature_group (id, timetravel_format) VALUES (101, 'HUDI'), (102, 'DELTA');

INSERT IGNORE INTO cached_feature (id, cached_feature_group_id, name) VALUES
  (101, 101, 'id'), (102, 101, 'amount'), (103, 101, 'category'), (104, 101, '_hoodie_commit_time'),
  (105, 102, 'id'), (106, 102, 'age');

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, feature_group_type, online_enabled,
    cached_feature_group_id)
  SELECT 101, 'transactions', 1, fs.id, 'CACHED_FEATURE_GROUP', 1, 101 FROM feature_store fs WHERE fs.project_id = 1
  UNION ALL
  SELECT 102, 'profiles', 1, fs.id, 'CACHED_FEATURE_GROUP', 0, 102 FROM feature_store fs WHERE fs.project_id = 1;

INSERT IGNORE INTO feature_view (id, name, version, feature_store_id)
  SELECT 101, 'fraud', 1, fs.id FROM feature_store fs WHERE fs.project_id = 1
  UNION ALL
  SELECT 102, 'profiles', 1, fs.id FROM feature_store fs WHERE fs.project_id = 1;

INSERT IGNORE INTO training_dataset_feature (id, feature_view_id, feature_group_id, name) VALUES
  (101, 101, 101, 'amount'), (102, 101, 101, 'category'), (103, 101, 102, 'age'), (104, 102, 102, 'id');

INSERT IGNORE INTO training_dataset (id, name, version, feature_store_id, feature_view_id)
  SELECT 101, 'fraud_1', 1, fs.id, 101 FROM feature_store fs WHERE fs.project_id = 1;

INSERT IGNORE INTO model (id, name, project_id) VALUES (101, 'fraud_model', 1);

INSERT IGNORE INTO model_version (id, version, model_id, training_dataset_id) VALUES
  (101, 1, 101, 101), (102, 2, 101, NULL);

INSERT IGNORE INTO ndb_table_memory_usage (database_name, table_name, in_memory_bytes, disk_memory_bytes) VALUES
  ('demo', 'transactions_1', 1024, 4096);

-- Feature store sharing and monitoring (areas 1.16, 1.17): the demo project's feature store with its
-- dataset (the Hive warehouse directory demo_featurestore.db), a materialised feature group
-- "customers" (its data on HopsFS, no connector) with two features and an on-demand feature group
-- "clicks_external"; and feature monitoring configurations: 1601 compares the detection window with a
-- training dataset ("amount": MEAN against the reference, MAX against the value 100, MEAN as a
-- KL_DIVERGENCE distribution; "age": MIN against the value 0), 1602 only computes statistics, for
-- every feature.
INSERT IGNORE INTO dataset (id, inode_name, projectId, dataset_type) VALUES
  (1601, 'demo_featurestore.db', 1, 'FEATURESTORE');

INSERT IGNORE INTO feature_store (id, name, project_id, dataset_id) VALUES (101, 'demo_featurestore', 1, 1601);

UPDATE feature_store SET dataset_id =
  (SELECT id FROM dataset WHERE projectId = 1 AND inode_name = 'demo_featurestore.db')
  WHERE project_id = 1 AND dataset_id IS NULL;

INSERT IGNORE INTO data_source (id, table_name) VALUES (1601, 'customers_1');

INSERT IGNORE INTO cached_feature_group (id, timetravel_format) VALUES (1601, 'HUDI');

INSERT IGNORE INTO cached_feature (id, cached_feature_group_id, name) VALUES
  (1601, 1601, 'customer_id'), (1602, 1601, 'country');

INSERT IGNORE INTO on_demand_feature_group (id, spine) VALUES (1602, 0);

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, creator, feature_group_type, online_enabled,
    cached_feature_group_id, on_demand_feature_group_id, data_source_id)
  SELECT 1601, 'customers', 1, id, 10001, 'CACHED_FEATURE_GROUP', 0, 1601, NULL, 1601
  FROM feature_store WHERE project_id = 1;

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, creator, feature_group_type, online_enabled,
    cached_feature_group_id, on_demand_feature_group_id, data_source_id)
  SELECT 1602, 'clicks_external', 1, id, 10001, 'ON_DEMAND_FEATURE_GROUP', 0, NULL, 1602, NULL
  FROM feature_store WHERE project_id = 1;

INSERT IGNORE INTO monitoring_window_config (id, window_config_type) VALUES (1601, 'TRAINING_DATASET');

INSERT IGNORE INTO feature_monitoring_config (id, feature_monitoring_type, reference_window_config_id) VALUES
  (1601, 'STATISTICS_COMPARISON', 1601),
  (1602, 'STATISTICS_COMPUTATION', NULL);

INSERT IGNORE INTO feature_statistics_config (id, feature_monitoring_config_id, feature_name) VALUES
  (1601, 1601, 'amount'), (1602, 1601, 'age');

INSERT IGNORE INTO statistics_comparison_config (id, feature_statistics_config_id, metric, distribution_metric,
    specific_value) VALUES
  (1601, 1601, 'MEAN', NULL, NULL),
  (1602, 1601, 'MAX', NULL, 100),
  (1603, 1601, 'MEAN', 'KL_DIVERGENCE', NULL),
  (1604, 1602, 'MIN', NULL, 0);

-- Search and discovery: the demo project's feature store, as the project's creation makes it, with
-- what its members made in it: the feature groups "loyalty_members", "loyalty_points" and
-- "loyalty_partners", the feature view "churn" joining loyalty_members and loyalty_points, the
-- feature view "points_balance" on loyalty_members alone, and two training datasets of "churn". The
-- artifacts go into the project's feature store, whatever its id.

INSERT IGNORE INTO feature_group (id, name, version, description, feature_store_id, creator, feature_group_type,
    online_enabled)
  SELECT g.id, g.name, 1, g.description, fs.id, g.creator, 'CACHED_FEATURE_GROUP', 0
  FROM feature_store fs, (SELECT 201 AS id, 'loyalty_members' AS name,
      'Members of the loyalty programme' AS description, 10001 AS creator
    UNION ALL SELECT 202, 'loyalty_points', 'Points earned and spent', 10002
    UNION ALL SELECT 203, 'loyalty_partners', 'Partner shops', 10001) g
  WHERE fs.project_id = 1;

INSERT IGNORE INTO feature_view (id, name, version, description, feature_store_id, creator)
  SELECT v.id, v.name, 1, v.description, fs.id, v.creator
  FROM feature_store fs, (SELECT 201 AS id, 'churn' AS name, 'Features of members who left' AS description,
      10001 AS creator
    UNION ALL SELECT 202, 'points_balance', 'Points balance per member', 10002) v
  WHERE fs.project_id = 1;

INSERT IGNORE INTO training_dataset_join (id, feature_view_id, feature_group_id, idx) VALUES
  (201, 201, 201, 0), (202, 201, 202, 1), (203, 202, 201, 0);

INSERT IGNORE INTO training_dataset (id, name, version, description, feature_store_id, creator, feature_view_id)
  SELECT t.id, 'churn_1', t.version, t.description, fs.id, 10001, 201
  FROM feature_store fs, (SELECT 201 AS id, 1 AS version, 'Churn training data' AS description
    UNION ALL SELECT 202, 2, 'Churn training data, last quarter') t
  WHERE fs.project_id = 1;

-- Tags and model registry (areas 1.13, 1.31): the tag schemas "owner" (an object with a required
-- string "team"; its history is archived) and "tier" (a string), the demo project's "Models" dataset,
-- and the model "legacy_model" version 1, whose folder /Projects/demo/Models/legacy_model/1 may carry
-- legacy tags in its extended attribute "user.tags".
INSERT IGNORE INTO tag_schemas (id, name, json_schema, archive) VALUES
  (1701, 'owner', '{"type":"object","properties":{"team":{"type":"string"}},"required":["team"]}', 1),
  (1702, 'tier', '{"type":"string"}', 0);

INSERT IGNORE INTO dataset (id, inode_name, projectId, dataset_type) VALUES (1701, 'Models', 1, 'DATASET');

INSERT IGNORE INTO model (id, name, project_id) VALUES (1701, 'legacy_model', 1);

INSERT IGNORE INTO model_version (id, version, model_id) VALUES (1701, 1, 1701);

-- Kubernetes jobs (areas 1.19, 1.20): the Spark job "etl" running the program
-- /Projects/demo/Resources/etl.py and the Ray job "ray_train" running /Projects/demo/Resources/train.py
-- with two to three workers, both in the "python" environment; Ray jobs are on, so Jupyter Ray
-- clusters are swept.
INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config, environment_id) VALUES
  (1901, 'etl', 1, 10001, NOW(), 'PYSPARK', '{"type":"sparkJobConfiguration","appName":"etl",
    "appPath":"/Projects/demo/Resources/etl.py","driverMemory":1024,"executorCores":2,"executorMemory":3072}', 1),
  (2001, 'ray_train', 1, 10001, NOW(), 'RAY', '{"type":"rayJobConfiguration","appName":"ray_train",
    "appPath":"/Projects/demo/Resources/train.py","workerMinInstances":2,"workerMaxInstances":3}', 1);

-- A finished execution of "etl" whose driver UI service (etl-2-ui-svc) the upstream stand-in serves.
INSERT IGNORE INTO executions (id, job_id, user_id, hdfs_user, submission_time, state, final_status, progress,
    execution_start, execution_stop, app_id) VALUES
  (2, 1901, 10001, 'demo__alice', NOW(), 'FINISHED', 'SUCCEEDED', 1, 0, 0, 'etl-2');

INSERT IGNORE INTO variables (id, value) VALUES ('ray_jobs_enabled', 'true');

-- Platform intelligence (area 1.10): the model API is the chat-completions stand-in (stubs
-- ChatCompletionsStandIn), with a key for it.
INSERT IGNORE INTO variables (id, value) VALUES
  ('platform_intelligence_llm_base_url', 'http://localhost:18600/v1'),
  ('platform_intelligence_llm_api_key', 'stand-in-key');

-- Deployment traces (1.30): tracing is on (agent_deployment_otel_enabled); the demo project's agent
-- serving "support_agent" (a Python predictor without a model artifact, its own token prices 3 and
-- 15 US dollars per million) and its tracing feature groups with their online tables in the
-- project's online database "demo", as DeploymentTracingController makes them, filled as the
-- tracing collector would: traces t1 and t2 of session s1 (t1's user message is on its LLM span),
-- t3 of session s2 (an error), t4 without a session; three trace metric windows, one LLM metric
-- window and one tool metric window.
INSERT IGNORE INTO variables (id, value) VALUES ('agent_deployment_otel_enabled', 'true');

INSERT IGNORE INTO serving (id, name, project_id, creator, model_name, model_path, model_version, artifact_version,
    model_framework, model_server, serving_tool, instances, otel_input_token_price_per_million,
    otel_output_token_price_per_million) VALUES
  (3001, 'support_agent', 1, 10001, 'support_agent', '/Projects/demo/Models/support_agent', 1, 0, 'PYTHON',
   'PYTHON', 'KSERVE', 1, 3, 15);

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, creator, feature_group_type, online_enabled)
  SELECT g.id, g.name, 1, fs.id, 10001, 'CACHED_FEATURE_GROUP', 1
  FROM feature_store fs, (SELECT 3001 AS id, 'otel_spans' AS name UNION ALL SELECT 3002, 'otel_span_attributes'
    UNION ALL SELECT 3003, 'otel_events' UNION ALL SELECT 3004, 'otel_event_attributes'
    UNION ALL SELECT 3005, 'otel_trace_metrics' UNION ALL SELECT 3006, 'otel_llm_metrics'
    UNION ALL SELECT 3007, 'otel_tool_metrics') g
  WHERE fs.project_id = 1;

CREATE TABLE IF NOT EXISTS demo.otel_spans_1 (deployment_id bigint NOT NULL, created_at timestamp NULL,
  trace_id varchar(100) NOT NULL, span_id varchar(100) NOT NULL, parent_span_id varchar(100) NULL,
  service_name varchar(100) NULL, scope_name varchar(100) NULL, name varchar(100) NULL, kind varchar(100) NULL,
  start_time_ns bigint NULL, end_time_ns bigint NULL, status_code varchar(100) NULL, session_id varchar(100) NULL,
  user_id varchar(100) NULL, status_message text NULL, messages text NULL, metadata text NULL, tags text NULL,
  prompt_template text NULL, prompt_template_version varchar(100) NULL, prompt_template_variables text NULL,
  PRIMARY KEY (deployment_id, trace_id, span_id));

CREATE TABLE IF NOT EXISTS demo.otel_span_attributes_1 (deployment_id bigint NOT NULL, created_at timestamp NULL,
  trace_id varchar(100) NOT NULL, span_id varchar(100) NOT NULL, attr_key varchar(100) NOT NULL,
  attr_value text NULL, PRIMARY KEY (deployment_id, trace_id, span_id, attr_key));

CREATE TABLE IF NOT EXISTS demo.otel_events_1 (deployment_id bigint NOT NULL, created_at timestamp NULL,
  trace_id varchar(100) NOT NULL, span_id varchar(100) NOT NULL, event_id bigint NOT NULL, time_ns bigint NULL,
  name varchar(100) NULL, PRIMARY KEY (deployment_id, trace_id, span_id, event_id));

CREATE TABLE IF NOT EXISTS demo.otel_event_attributes_1 (deployment_id bigint NOT NULL, created_at timestamp NULL,
  trace_id varchar(100) NOT NULL, span_id varchar(100) NOT NULL, event_id bigint NOT NULL,
  attr_key varchar(100) NOT NULL, attr_value text NULL, PRIMARY KEY (deployment_id, trace_id, span_id, event_id, attr_key));

CREATE TABLE IF NOT EXISTS demo.otel_trace_metrics_1 (deployment_id bigint NOT NULL, window_start timestamp NOT NULL,
  window_end timestamp NULL, trace_count bigint NULL, trace_error_count bigint NULL, trace_latency_p50_ms double NULL,
  trace_latency_p99_ms double NULL, PRIMARY KEY (deployment_id, window_start));

CREATE TABLE IF NOT EXISTS demo.otel_llm_metrics_1 (deployment_id bigint NOT NULL, model_name varchar(100) NOT NULL,
  window_start timestamp NOT NULL, window_end timestamp NULL, llm_call_count bigint NULL, llm_error_count bigint NULL,
  llm_latency_p50_ms double NULL, llm_latency_p99_ms double NULL, total_input_tokens bigint NULL,
  total_output_tokens bigint NULL, PRIMARY KEY (deployment_id, model_name, window_start));

CREATE TABLE IF NOT EXISTS demo.otel_tool_metrics_1 (deployment_id bigint NOT NULL, tool_name varchar(100) NOT NULL,
  window_start timestamp NOT NULL, window_end timestamp NULL, tool_call_count bigint NULL, tool_error_count bigint NULL,
  tool_latency_p50_ms double NULL, tool_latency_p99_ms double NULL, PRIMARY KEY (deployment_id, tool_name, window_start));

INSERT IGNORE INTO demo.otel_spans_1 (deployment_id, trace_id, span_id, parent_span_id, service_name, name, kind,
    start_time_ns, end_time_ns, status_code, session_id, user_id, messages) VALUES
  (3001, 't1', 'r1', NULL, 'support_agent', 'agent.run', 'SERVER', 1000, 1900, 'STATUS_CODE_OK', 's1', 'u1', NULL),
  (3001, 't1', 'c1', 'r1', 'support_agent', 'llm.chat', 'CLIENT', 1100, 1800, 'STATUS_CODE_OK', 's1', 'u1',
   '[{"role":"user","content":"refund order 42"}]'),
  (3001, 't2', 'r2', '', 'support_agent', 'agent.run', 'SERVER', 2000, 2500, 'STATUS_CODE_OK', 's1', 'u1',
   '[{"role":"user","content":"and order 43"}]'),
  (3001, 't3', 'r3', NULL, 'support_agent', 'agent.run', 'SERVER', 3000, 3100, 'STATUS_CODE_ERROR', 's2', 'u2',
   '[{"role":"user","content":"weather in Lund"}]'),
  (3001, 't4', 'r4', NULL, 'support_agent', 'healthcheck', 'SERVER', 500, 510, 'STATUS_CODE_OK', '', NULL, NULL);

INSERT IGNORE INTO demo.otel_span_attributes_1 (deployment_id, trace_id, span_id, attr_key, attr_value) VALUES
  (3001, 't1', 'c1', 'gen_ai.usage.input_tokens', '1000'), (3001, 't1', 'c1', 'llm.token_count.prompt', '9999'),
  (3001, 't1', 'c1', 'llm.token_count.completion', '500.4'), (3001, 't1', 'r1', 'agent.name', 'support');

INSERT IGNORE INTO demo.otel_events_1 (deployment_id, trace_id, span_id, event_id, time_ns, name) VALUES
  (3001, 't1', 'c1', 0, 1200, 'first_token');

INSERT IGNORE INTO demo.otel_event_attributes_1 (deployment_id, trace_id, span_id, event_id, attr_key, attr_value)
  VALUES (3001, 't1', 'c1', 0, 'token', 'Sure');

INSERT IGNORE INTO demo.otel_trace_metrics_1 VALUES
  (3001, '2025-01-01 10:00:00', '2025-01-01 10:05:00', 4, 1, 100, 900),
  (3001, '2025-01-01 10:05:00', '2025-01-01 10:10:00', 2, 0, 80, 120),
  (3001, '2025-01-01 10:10:00', '2025-01-01 10:15:00', 7, 2, 90, 300);

INSERT IGNORE INTO demo.otel_llm_metrics_1 VALUES
  (3001, 'gpt-4o', '2025-01-01 10:00:00', '2025-01-01 10:05:00', 12, 1, 700, 1800, 2500000, 500000);

INSERT IGNORE INTO demo.otel_tool_metrics_1 VALUES
  (3001, 'lookup_order', '2025-01-01 10:00:00', '2025-01-01 10:05:00', 5, 0, 40, 95);

-- RStudio (area 1.39): the file system user of alice in the demo project, by whose id RStudio
-- server rows are found.
INSERT IGNORE INTO hdfs_users (id, name) VALUES (1901, 'demo__alice');

-- Kubernetes platform (areas 1.24-1.26, 1.32, 1.33): the API key reaper runs every minute (it acts
-- once kube_kserve_installed is true): alice's transient serving key of the gone execution 999999,
-- older than the grace time, is reaped, the key of the running execution 1 is kept. A ConfigMap
-- operation recorded in the primary region, replayed by the applier on a secondary region
-- (multi_region_enabled true, multi_region_primary false).
INSERT IGNORE INTO variables (id, value) VALUES ('kube_serving_apikey_reaper_interval_minutes', '1');

INSERT IGNORE INTO api_key (id, prefix, secret, salt, created, name, user_id, reserved) VALUES
  (2401, 'seedstale', 's', 's', NOW() - INTERVAL 2 HOUR, 'transient-serving-job-999999', 10001, 1),
  (2402, 'seedlive', 's', 's', NOW() - INTERVAL 2 HOUR, 'transient-serving-job-1', 10001, 1);

INSERT IGNORE INTO replicated_kube_operation (id, created_at, namespace, kind, verb, criticality, status, resource)
  VALUES (2401, NOW(), 'demo', 'ConfigMap', 'CreateOrReplace', 'High', 'New',
  '{"apiVersion":"v1","kind":"ConfigMap","metadata":{"name":"replicated-settings"},"data":{"region":"primary"}}');

-- Python environments, images and npm (area 1.27): the npm registry stand-in is the cluster's
-- registry; build contexts go to the Kubernetes Secret of the build ("ConfigMap" builder); library
-- commands on the demo project's environment by alice: an npm install, an exact pip install and a
-- conda install (no longer supported).
INSERT IGNORE INTO variables (id, value) VALUES ('npm_registry_url', 'http://localhost:18731'),
  ('docker_operations_docker_context_builder', 'ConfigMap');
INSERT IGNORE INTO conda_commands (id, environment_id, user_id, op, install_type, lib, version, arg) VALUES
  (1701, 1, 10001, 'INSTALL', 'NPM', '@demo/charts', '2.0.0', '--ignore-scripts'),
  (1702, 1, 10001, 'INSTALL', 'PIP', 'requests', '2.32.3', NULL),
  (1703, 1, 10001, 'INSTALL', 'CONDA', 'numpy', '1.26.4', NULL);

-- DLT ingestion (area 1.18): the Snowflake connector "snowflake_dlt" (account acme, user loader,
-- database SALES_DB, warehouse LOAD_WH, role LOADER, no secret) with the tables PUBLIC.ORDERS and
-- PUBLIC.CUSTOMERS read into the cached feature groups orders_fg and customers_fg; the ingestion
-- job "dlt_sales" loading both by increasing id, two tables at a time, in the "python" environment;
-- the REST connector "rest_dlt" (base URL http://localhost:18720) whose resources' schemas are
-- fetched, and the project's "dlthub" environment that schema fetches run in.
SET @demo_fs = (SELECT id FROM feature_store WHERE project_id = 1);

INSERT IGNORE INTO environment (id, project_id, name, base_image_id, python_version, docker_image) VALUES
  (1801, 1, 'dlthub', 1, '3.11', 'demo:dlthub-1');

INSERT IGNORE INTO feature_store_snowflake_connector (id, url, database_user, database_name, warehouse, role) VALUES
  (1801, 'https://acme.snowflakecomputing.com', 'loader', 'SALES_DB', 'LOAD_WH', 'LOADER');

INSERT IGNORE INTO feature_store_rest_connector (id, client_config) VALUES
  (1801, '{"baseUrl":"http://localhost:18720","headers":[]}');

INSERT IGNORE INTO feature_store_connector (id, feature_store_id, name, connector_type, snowflake_id, rest_id) VALUES
  (1801, @demo_fs, 'snowflake_dlt', 'SNOWFLAKE', 1801, NULL), (1802, @demo_fs, 'rest_dlt', 'REST', NULL, 1801);

INSERT IGNORE INTO data_source (id, connector_id, group_name, table_name) VALUES
  (1801, 1801, 'PUBLIC', 'ORDERS'), (1802, 1801, 'PUBLIC', 'CUSTOMERS');

INSERT IGNORE INTO cached_feature_group (id, timetravel_format) VALUES (1801, 'HUDI'), (1802, 'HUDI');

INSERT IGNORE INTO cached_feature (id, cached_feature_group_id, name) VALUES
  (1801, 1801, 'id'), (1802, 1801, 'amount'), (1803, 1802, 'id'), (1804, 1802, 'name');

INSERT IGNORE INTO feature_group (id, name, version, feature_store_id, creator, feature_group_type, online_enabled,
    cached_feature_group_id, data_source_id) VALUES
  (1801, 'orders_fg', 1, @demo_fs, 10001, 'CACHED_FEATURE_GROUP', 0, 1801, 1801),
  (1802, 'customers_fg', 1, @demo_fs, 10001, 'CACHED_FEATURE_GROUP', 0, 1802, 1802);

INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config, environment_id) VALUES
  (1801, 'dlt_sales', 1, 10001, NOW(), 'INGESTION', CONCAT('{"type":"dltIngestionJobConfiguration",',
    '"appName":"dlt_sales","featurestoreId":', @demo_fs, ',"tableParallelism":2,"targets":[',
    '{"featuregroupId":1801,"loadingConfig":{"loadingStrategy":"INCREMENTAL_ID",',
    '"incrementalLoadingConfig":{"sourceCursorField":"id","initialValue":0}}},',
    '{"featuregroupId":1802,"loadingConfig":{"loadingStrategy":"INCREMENTAL_ID",',
    '"incrementalLoadingConfig":{"sourceCursorField":"id","initialValue":100}}}]}'), 1);

-- Python apps, agent jobs, git commands (areas 1.21, 1.22, 1.34): the Streamlit app "sales" running
-- /Projects/demo/Resources/sales.py with its "/predict" route monitored and REGION=eu set, the agent
-- job "reviewer" (claude) given the Spark job "etl" as context, both in the "python" environment; the
-- demo project's GitHub repository "analytics"; the date before which git provider secrets were saved
-- URL encoded.
INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config, environment_id) VALUES
  (2101, 'sales', 1, 10001, NOW(), 'PYTHON_APP', '{"type":"pythonAppJobConfiguration","appName":"sales",
    "environmentName":"python","appKind":"STREAMLIT","appPath":"/Projects/demo/Resources/sales.py",
    "monitoringConfig":{"enabled":true,"routes":[{"path":"/predict","matchType":"PREFIX"}]},
    "envVars":["REGION=eu"]}', 1),
  (2201, 'reviewer', 1, 10001, NOW(), 'AGENT', '{"type":"agentJobConfiguration","appName":"reviewer",
    "environmentName":"python","prompt":"Review the etl job","provider":"claude","maxTurns":5,
    "refs":[{"type":"job","name":"etl"}]}', 1);

INSERT IGNORE INTO git_repositories (id, name, path, project, provider) VALUES
  (2301, 'analytics', '/Projects/demo/Jupyter/analytics', 1, 'GIT_HUB');

INSERT IGNORE INTO one_time_migrations (name, recorded_on) VALUES
  ('git_provider_secrets_url_decode', '2025-06-01 00:00:00');
