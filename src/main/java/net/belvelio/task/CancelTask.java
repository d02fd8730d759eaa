/*
 * Runs the canceling phase. It starts in CANCELING_1 with a TTL of zero and advances one state per
 * execute step. It cancels itself when the state leaves the canceling range, and unlike announcing
 * and probing it makes no data source callback. Its messages carry the local host's answers built
 * with getTtl(). scheduleCancel starts it at once and repeats every second, and shouldRun never
 * reports false.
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

public class CancelTask extends ReleaseListAdapter {
	static Logger LOG = Logger.getLogger(CancelTask.class.getName());

	public CancelTask(DataSource pDns) {
		// Zero is the TTL handed to the base here, where the announcing, probing and renewing
		// tasks pass defaultTtl().
		super(pDns, 0);
		DnsState state = DnsState.CANCELING_1;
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

		// When the state leaves the canceling range only the task stops; nothing is reported to
		// the data source.
		if (!this.getTaskState().isCanceling()) {
			this.cancel();
		}
	}

	@Override
	protected Item addAnswers(Item out) throws IOException {
		Collection<BundleKeys> answers = getDataSource().getLocalHost().answers(true, getTtl());

		for (BundleKeys answer : answers) {
			out = addAnswer(out, null, answer);
		}
		return out;
	}

	@Override
	protected Item addAnswersFromRequest(Country pIn, Item pOut) throws IOException {
		Collection<BundleKeys> answers = pIn.getAnswers(true, getTtl(), getDataSource().getLocalHost());
		for (BundleKeys answer : answers) {
			// pOut is reassigned because addAnswer may return a different Item, and the last one
			// is returned.
			pOut = addAnswer(pOut, null, answer);
		}
		return pOut;
	}

	@Override
	public String describe() {
		return "Canceler(" + ((getDataSource() != null) ? getDataSource().getName() : "") + ")";
	}

	@Override
	protected boolean shouldRun() {
		// Never false, so a closing or closed data source does not stop this task through this
		// check.
		return true;
	}

	@Override
	protected Item newMessage() {
		// 0x8400: response with the authoritative answer flag
		return new Item(33792);
	}

	@Override
	public String getStateName() {
		return "canceling";
	}

	@Override
	protected void onError(Throwable throwable) {
		getDataSource().recover();
	}

	@Override
	public String toString() {
		return super.toString() + " state: " + getTaskState();
	}

	public void scheduleCancel(Timer timer) {
		// There is no closing check: delay 0 makes the first run immediate, and later runs follow
		// every 1000 ms.
		timer.schedule(this, 0L, 1000L);
	}
}
