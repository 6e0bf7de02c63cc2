CREATE TABLE whitelist (host TEXT PRIMARY KEY);
INSERT INTO whitelist VALUES ('newsportal.example');
INSERT INTO whitelist VALUES ('paysafe.example');
