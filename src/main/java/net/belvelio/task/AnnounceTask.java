/*
 * Runs the announcing phase for the data source. It starts in ANNOUNCING_1, and each execute step
 * advances the state. Once the state is no longer an announcing one, the task cancels itself and
 * calls onAnnouncingFinished. Its messages carry the local host's answers, or the answers a
 * Country gives for the local host, built with getTtl(). scheduleAnnouncement starts it after one
 * second and repeats every second, unless the data source is closing or closed.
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

public class AnnounceTask extends ReleaseListAdapter {
	static Logger LOG = Logger.getLogger(AnnounceTask.class.getName());

	public AnnounceTask(DataSource pDns) {
		super(pDns, ReleaseListAdapter.defaultTtl());
		// Task state and release state both start in ANNOUNCING_1, and the base gets defaultTtl
		// rather than the zero the canceling task passes.
		DnsState state = DnsState.ANNOUNCING_1;
		this.setTaskState(state);
		setReleaseState(state);
	}

	@Override
	public boolean cancel() {
		// The association is removed before the base cancel runs, and the base result is returned
		// unchanged.
		this.removeAssociation();
		return super.cancel();
	}

	@Override
	protected void execute() {
		this.setTaskState(this.getTaskState().advance());

		// Cancel runs before onAnnouncingFinished, so the data source is told only after this task
		// has stopped repeating.
		if (!this.getTaskState().isAnnouncing()) {
			this.cancel();

			getDataSource().onAnnouncingFinished();
		}
	}

	@Override
	protected Item addAnswers(Item out) throws IOException {
		Collection<BundleKeys> answers = getDataSource().getLocalHost().answers(true, getTtl());

		for (BundleKeys answer : answers) {
			// addAnswer may return a different Item, so out is reassigned on each pass and the
			// last one is returned; an empty collection returns out as it came in.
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

	public void scheduleAnnouncement(Timer timer) {
		if (!getDataSource().isClosing() && !getDataSource().isClosed()) {
			// Timer.schedule with delay and period: the first run comes after 1000 ms, then one
			// every 1000 ms.
			timer.schedule(this, 1000L, 1000L);
		}

	}

	@Override
	public String describe() {
		return "Announcer(" + ((getDataSource() != null) ? getDataSource().getName() : "") + ")";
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
		return "announcing";
	}

	@Override
	protected void onError(Throwable throwable) {
		getDataSource().recover();
	}

	@Override
	public String toString() {
		return super.toString() + " state: " + getTaskState();
	}
}
