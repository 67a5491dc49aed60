-- Table of the ADF controller's save points (see SavePointManagerImpl).
-- The controller runs these statements when it first uses a data source; they can also be
-- run by hand. Plain SQL accepted by H2 and PostgreSQL. Statements end with ';'.
CREATE TABLE IF NOT EXISTS ADFC_SAVE_POINT (
  SAVE_POINT_ID   VARCHAR(64)   NOT NULL,
  OWNER_ID        VARCHAR(256),
  VERSION_ID      VARCHAR(32)   NOT NULL,
  TASK_FLOW_ID    VARCHAR(1024),
  NAME            VARCHAR(1024),
  DESCRIPTION     VARCHAR(2048),
  IMPLICIT_FLAG   BOOLEAN       NOT NULL,
  CREATED         TIMESTAMP     NOT NULL,
  EXPIRES         TIMESTAMP     NOT NULL,
  SAVE_POINT_DATA BYTEA         NOT NULL,
  PRIMARY KEY (SAVE_POINT_ID)
);
CREATE INDEX IF NOT EXISTS ADFC_SAVE_POINT_EXPIRES ON ADFC_SAVE_POINT (EXPIRES);
