-- Tables of the database cache (see kd.bos.cache.ha.db.dao.TableConst)
create table if not exists t_log_dbcache (
    fid bigint primary key,
    fregion varchar(255),
    ftype varchar(255),
    fkey varchar(255),
    fvalue text,
    fcreatetime timestamp,
    fovertime bigint
);

create table if not exists t_log_dbcacheentry (
    fentryid bigint primary key,
    fid bigint,
    fseq int,
    fvalue text,
    fcreatetime timestamp,
    fovertime bigint
);
