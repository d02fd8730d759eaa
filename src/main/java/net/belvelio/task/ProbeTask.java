/*
 * Runs the probing phase for the local host name. It starts in PROBING_1, each execute step
 * advances the state, and when the state is no longer a probing one the task cancels itself and
 * calls onProbingFinished. Each message asks an ANY/IN question for the name and adds the local
 * host's records as authoritative answers. For a Country it asks about the qualified name and adds
 * one record built from its priority, weight and port. scheduleProbe uses the probe count and time
 * stored on the data source to pick a fast or a slow schedule.
 */
package net.belvelio.task;

import dns.BundleKeys;
import dns.Country;
import dns.DataSource;
import dns.Item;
import dns.Query;

import dnstypes.DnsState;
import dnstypes.RecordClass;
import dnstypes.RecordType;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Logger;

public class ProbeTask extends ReleaseListAdapter {
	static Logger LOG = Logger.getLogger(ProbeTask.class.getName());

	public ProbeTask(DataSource pDns) {
		super(pDns, ReleaseListAdapter.defaultTtl());
		DnsState state = DnsState.PROBING_1;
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
		if (!this.getTaskState().isProbing()) {
			this.cancel();

			getDataSource().onProbingFinished();
		}
	}

	@Override
	protected Item addAnswers(Item out) throws IOException {
		// The question names the local host with TYPE_ANY and CLASS_IN, and it goes in before any
		// authoritative answer is added.
		out.addQuestion(
				Query.create(getDataSource().getLocalHost().getHostName(), RecordType.TYPE_ANY, RecordClass.CLASS_IN, false)
		);

		// answers gets false here, where the announcing, canceling and renewing tasks pass true.
		for (BundleKeys question : getDataSource().getLocalHost().answers(false, getTtl())) {
			out = addAuthoritativeAnswer(out, question);
		}
		return out;
	}

	@Override
	protected Item addAnswersFromRequest(Country pIn, Item pOut) throws IOException {
		pOut = appendQuestion(
				pOut,
				Query.create(pIn.getQualifiedName(), RecordType.TYPE_ANY, RecordClass.CLASS_IN, false)
		);
		// The record pairs the Country's qualified name, priority, weight and port with the local
		// host name, using this task's TTL.
		pOut = addAuthoritativeAnswer(pOut, new BundleKeys.Question(
				pIn.getQualifiedName(),
				RecordClass.CLASS_IN,
				false,
				getTtl(),
				pIn.getPriority(),
				pIn.getWeight(),
				pIn.getPort(),
				getDataSource().getLocalHost().getHostName()
		));

		return pOut;
	}

	public void scheduleProbe(Timer timer) {
		// Only the probe count and last probe time on the data source carry over between calls.
		long now = System.currentTimeMillis();

		// count probes started less than five seconds after the previous one
		if (now - getDataSource().getLastProbeTime() < 5000L) {
			// Example: a last probe 3000 ms ago raises the count by one, while one 6000 ms ago
			// resets it to 1.
			getDataSource().setProbeCount(getDataSource().getProbeCount() + 1);
		} else {
			getDataSource().setProbeCount(1);
		}
		getDataSource().setLastProbeTime(now);

		// Fast path while still probing with fewer than 10 closely spaced starts: nextInt(251)
		// gives a first delay of 0 to 250 ms, then a run every 250 ms. From the tenth such start
		// on, or once probing is over, it uses 1000 ms runs. If the data source is closing or
		// closed, nothing is scheduled.
		if (getDataSource().isStillProbing() && (getDataSource().getProbeCount() < 10)) {
			timer.schedule(this, DataSource.getRandom().nextInt(251), 250L);
		} else if (!getDataSource().isClosing() && !getDataSource().isClosed()) {
			timer.schedule(this, 1000L, 1000L);
		}
	}

	@Override
	public String describe() {
		return "Prober(" + ((getDataSource() != null) ? getDataSource().getName() : "") + ")";
	}

	@Override
	protected boolean shouldRun() {
		return !getDataSource().isClosing() && !getDataSource().isClosed();
	}

	@Override
	protected Item newMessage() {
		// Flag value 0, where the other three tasks create their messages with 33792.
		return new Item(0);
	}

	@Override
	public String getStateName() {
		return "probing";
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
