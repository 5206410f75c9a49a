/*
 * Tracks started performance requests until they finish. getNewPerfRequest starts a request and
 * keeps it in a list, and getFinishedRequest removes and returns the first whose status is no
 * longer UNKNOWN, or null when there is none.
 */
package com.bellemex.internal.managers;

import com.bellemex.internal.entity.PerfReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PerformanceMeasurementManager {

	private List<PerfReq> activeRequests;

	public PerformanceMeasurementManager() {
		super();
		activeRequests = new CopyOnWriteArrayList<PerfReq>();
	}

	public PerfReq getNewPerfRequest() {
		PerfReq perfReq = new PerfReq();
		perfReq.start();
		addActivePerfReq(perfReq);
		return perfReq;
	}

	public PerfReq getFinishedRequest() {
		for (PerfReq request : activeRequests) {
			if (request.getStatus() != PerfReq.PerformanceStatus.UNKNOWN) {
				activeRequests.remove(request);
				return request;
			}
		}
		return null;
	}

	private void addActivePerfReq(PerfReq perfReq) {
		activeRequests.add(perfReq);
	}

}
