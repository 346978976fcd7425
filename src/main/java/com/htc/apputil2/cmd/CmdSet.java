/*
 * Provider group that owns one status table and the lock shared by its requests. invoke(INIT) must
 * run first, because it creates the lock that getTable and resetWithIds synchronize on, and it
 * then initializes any plugins from getPlugins with this group attached. resetWithIds rebuilds the
 * table when the schema level changes, and dumpAllowed prints the stored rows.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

class CmdSet extends PermissionProvider {
	/** object for synchronize block */
	public Object lock;
	private DbTable table;
	
	public LinkedList getPlugins() { 
		return null; 
	}
	
	/**
	 * Returns the largest DEFAULT_VALUES entry that is not above the version, scanning from the
	 * start. With entries {1, 3, 5}, version 4 stops at offset 2 and gives 3, while version 0 or a
	 * null version gives null.
	 */
	private Integer levelFor(Integer version) {
		Integer entry = null;
		if (version != null) {
			int offset = 0;
			while (offset < StatusDump.DEFAULT_VALUES.length && StatusDump.DEFAULT_VALUES[offset] <= version) {
				offset++;
			}
			if (offset > 0) {
				entry = StatusDump.DEFAULT_VALUES[offset - 1];
			}
		}
		return entry;
	}
		
	@Override
	public boolean resetWithIds(CallRequest request, Integer oldVersion, Integer newVersion) {
		Integer oldLevel = levelFor(oldVersion);
		Integer newLevel = levelFor(newVersion);
		// The old table is dropped only if an old level existed. The new table is created only if
		// there is a new level and the drop did not fail. The error is rethrown after leave so the
		// request bracket is closed first.
		if (!sameLongValue(oldLevel, newLevel)) {
			DbTable table = getTable();
			if (table != null) {
				Object token = request.begin(true);
				synchronized (lock) {
					if (oldLevel != null) {
						request.error = table.dropTable(request.getWritableDb());
					}
					if (newLevel != null && (oldLevel == null || request.error == null)) {
						request.error = table.createTable(request.getWritableDb());
					}
				}
				request.leave(token);
				if (request.error != null) {
					throw sneakyThrow(request.error);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean dumpAllowed(PrintWriter writer) {
		boolean comply = true;
		DbTable table = getTable();
		if (table != null) {
			com.htc.apputil2.ProviderHost host = getHost();
			LinkedList<StatusDump> list = null;
			if (host != null) {
				Object token = null;
				// The cache token is given back even when the query throws; in that case list
				// stays null and nothing is printed.
				token = host.takeCached(true);
				try {
					list = table.queryDatabase( 
							host.getReadableDb(), false, 
							null, null, null, null, null, null, null);
				} catch (Throwable t) {}
				host.putCached(token);
			}
			
			if (list != null && list.size() > 0) {
				int cnt = list.size(); 
				String name = null;
				try {
					name = table.resolveTableName();
				} catch (Throwable t) {}
				StatusDump.dumpHeader(writer, name, null, new Date());
				for (int i = 0; i < list.size(); i++) {
					StatusDump item = list.get(i);
					if (item != null) {
						StatusDump.dumpFields(item, writer, i, cnt);
					}
				}
			}
		}
		return comply;
	}
	
	@Override
	public Object invoke(Operation op, Object... extras) { 
		boolean base = true;
		Object result = null;
		
		switch (op) {
		case PROVIDER_PATHS:
			LinkedList<String> paths = new LinkedList<String>();
			if (getBasePath() != null) {
				paths.add(getBasePath());
				result = paths;
				base = false;
			}
			break;
		case INIT:
	        // The lock is created before any plugin runs. Every plugin is invoked even after a
	        // failure, and only the last failure is rethrown, which skips super.invoke.
	        this.lock = new Object();

			// init all plugins
			final LinkedList plugins = getPlugins();
			Throwable error = null;
			if (plugins != null && plugins.size() > 0) {
				for (BlankRequest item : (LinkedList<BlankRequest>)plugins) {
					if (item != null) {
						item.group = this;
						try { item.invoke(Operation.INIT, extras); }
							catch (Throwable e) { error = e; }
					}
				}
				if (error != null) {
					throw sneakyThrow(error);
				}
			}
			break;
		default:
		}

		return base ? super.invoke(op, extras) : result;
	}
	
	/**
	 * Builds the definition lazily, once, under the lock; if invoke(INIT) has not run yet, the
	 * lock is null and synchronizing on it throws NullPointerException.
	 */
	public DbTable getTable() {
		synchronized (this.lock) {
			if (this.table == null) {
				this.table = StatusDump.createDefinition(this.getComponentTag());
			}
		}
		return this.table;
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
		throw (T) error;
	}
}
