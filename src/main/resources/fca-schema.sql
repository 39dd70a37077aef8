-- Tables of the fund-allocation module that its SQL names (only the columns that SQL uses).
CREATE TABLE t_fca_acctgroup_entrys (
    fentryid BIGINT PRIMARY KEY,
    fentrybankacctid BIGINT DEFAULT 0,
    fuseorgid BIGINT DEFAULT 0
);
CREATE TABLE t_fca_transupbill_entry (
    fentryid BIGINT PRIMARY KEY,
    fsubacctid BIGINT DEFAULT 0,
    fuseorgid BIGINT DEFAULT 0,
    fiscashbill CHAR(1) DEFAULT '0',
    fisinneracccashbill CHAR(1) DEFAULT '0',
    fisifmbill CHAR(1) DEFAULT '0'
);
CREATE TABLE t_fca_transdownbill_entry (
    fentryid BIGINT PRIMARY KEY,
    fsubacctid BIGINT DEFAULT 0,
    fuseorgid BIGINT DEFAULT 0,
    fiscashbill CHAR(1) DEFAULT '0',
    fisinneracccashbill CHAR(1) DEFAULT '0',
    fisifmbill CHAR(1) DEFAULT '0'
);
CREATE TABLE t_fca_autotranslog_entry (
    fentryid BIGINT PRIMARY KEY,
    fsbankacctid BIGINT DEFAULT 0,
    fuseorgid BIGINT DEFAULT 0
);
