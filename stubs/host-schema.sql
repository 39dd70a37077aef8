-- Stand-in for the host platform's base-data table of bank accounts (only the columns the module's SQL uses).
CREATE TABLE t_bd_accountbanks (
    fid BIGINT PRIMARY KEY,
    fcompanyid BIGINT DEFAULT 0
);
