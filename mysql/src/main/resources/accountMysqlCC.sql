-- Table read by the MySQL connector (part 005): one row per account, identified by user@host.
CREATE TABLE IF NOT EXISTS accountMysqlCC (
  user      VARCHAR(80)  NOT NULL,
  host      VARCHAR(255) NOT NULL,
  email     VARCHAR(255),
  firstname VARCHAR(255),
  lastname  VARCHAR(255),
  otrs      VARCHAR(255),
  locked    TINYINT(1)   NOT NULL DEFAULT 0,
  webemail  VARCHAR(255),
  website   VARCHAR(255),
  PRIMARY KEY (user, host)
) DEFAULT CHARSET=utf8mb4;
