/*
 * Runs one history request for its owning SimHistoryRequest as background work. It loads records
 * while no limit is set yet. It then either answers a query with the collected history or syncs an
 * update, and logs the outcome. When the work finishes it resumes the owner and then detaches it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

class HistoryQueryTask extends WorkRequest
{
	final SimHistoryRequest owner;

	HistoryQueryTask(SimHistoryRequest request)
	{
		super();
		owner = request;
	}

	@Override
	public void onFinished(boolean succeeded)
	{
		owner.resume();
		owner.detach();
	}

	@Override
	public Object execute(WorkRequest task)
	{
		boolean report = true;
		MdServiceComponent service = owner.getService();
		// Reporting is on when either the owner or the shared service component asks for verbose
		// output; it decides whether a run without errors is logged.
		boolean verbose = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
		// With no service the session is null and is passed on as such to queryRecords and
		// syncRecords.
		ProviderSession session = service != null ? service.getProvider() : null;
		Throwable error;
		StringBuilder complete;
		// Any other result type skips loading and syncing, and because complete stays null nothing
		// is logged.
		if (this.result instanceof RqojSimHistoryAccess2)
		{
			// The complete flag picks the path: true answers a query from the loaded records,
			// false pushes the carried history through syncRecords.
			boolean result = ((RqojSimHistoryAccess2)this.result).complete;
			complete = new StringBuilder();
			complete.append(result ? "query" : "update");
			Throwable loadError;
			if (owner.limit == null)
			{
				complete.append(" load");
				loadError = owner.queryRecords(session, complete);
				// a limit of Long.MAX_VALUE after loading always forces the report
				if ((owner.limit == null) || (owner.limit.longValue() != Long.MAX_VALUE))
					report = verbose;
			}
			else
			{
				report = verbose;
				loadError = null;
			}
			if (result)
			{
				owner.respond(this.result, owner.collectHistory(owner.records, report, complete), null);
				error = loadError;
			}
			else
			{
				try
				{
					// syncRecords may switch reporting on or off; if it throws, the caught
					// throwable replaces any load error and report keeps its earlier value.
					report = owner.syncRecords(
						((RqojSimHistoryAccess2)this.result).history, session, report, complete);
					error = loadError;
				}
				catch (Throwable caught)
				{
					error = caught;
				}
			}
		}
		else
		{
			error = null;
			report = verbose;
			complete = null;
		}
		// A quiet query with no load error logs nothing, while any error is logged even when
		// reporting is off.
		if ((complete != null) && ((error != null) || report))
			owner.logDebug(this.result, complete.toString(), error);
		return null;
	}
}
