/*
 * Keeps the announced records refreshed. The task starts in ANNOUNCED, each execute step advances
 * the state, and it cancels itself once the state is no longer an announced one. Its messages
 * carry the local host's answers, or a Country's answers for the local host, built with the
 * default TTL. scheduleRenewal runs it every 30 minutes, the first run included, unless the data
 * source is closing or closed.
 */
package net.belvelio.task;

import dns.BundleKeys;
import dns.Country;
import dns.DataSource;
import dns.Item;

import dnstypes.DnsState;

import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.logging.Logger;

public class RenewTask extends ReleaseListAdapter {
	static Logger LOG = Logger.getLogger(RenewTask.class.getName());

	public RenewTask(DataSource pDns) {
		super(pDns, ReleaseListAdapter.defaultTtl());
		// Both states start at ANNOUNCED rather than at a numbered step like the other tasks.
		DnsState state = DnsState.ANNOUNCED;
		this.setTaskState(state);
		setReleaseState(state);
	}

	@Override
	public boolean cancel() {
		this.removeAssociation();
		return super.cancel();
	}

	@Override
	protected void execute() {
		this.setTaskState(this.getTaskState().advance());

		// Only the task stops here; unlike announcing and probing, no data source callback follows
		// the cancel.
		if (!this.getTaskState().isAnnounced()) {
			this.cancel();
		}
	}

	@Override
	protected Item addAnswers(Item out) throws IOException {
		Collection<BundleKeys> answers = getDataSource().getLocalHost().answers(true, getTtl());

		for (BundleKeys answer : answers) {
			// out is reassigned because addAnswer may hand back a different Item; with no answers,
			// the input Item is returned.
			out = addAnswer(out, null, answer);
		}
		return out;
	}

	@Override
	protected Item addAnswersFromRequest(Country pIn, Item pOut) throws IOException {
		Collection<BundleKeys> answers = pIn.getAnswers(true, getTtl(), getDataSource().getLocalHost());

		for (BundleKeys answer : answers) {
			pOut = addAnswer(pOut, null, answer);
		}
		return pOut;
	}

	public void scheduleRenewal(Timer timer) {
		if (!getDataSource().isClosing() && !getDataSource().isClosed()) {
			// 1800000 ms is 30 minutes, used both as the initial delay and as the period.
			timer.schedule(this, 1800000L, 1800000L);
		}
	}

	@Override
	public String describe() {
		return "Renewer(" + ((getDataSource() != null) ? getDataSource().getName() : "") + ")";
	}

	@Override
	protected boolean shouldRun() {
		return !getDataSource().isClosing() && !getDataSource().isClosed();
	}

	@Override
	protected Item newMessage() {
		// 0x8400: response with the authoritative answer flag
		return new Item(33792);
	}

	@Override
	public String getStateName() {
		return "renewing";
	}

	@Override
	protected void onError(Throwable throwable) {
		// A failure during a run is passed on as a call to the data source's recover.
		getDataSource().recover();
	}

	@Override
	public String toString() {
		return super.toString() + " state: " + getTaskState();
	}
}
