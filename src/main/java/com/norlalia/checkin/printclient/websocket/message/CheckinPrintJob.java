/*
 * Carries one incoming print job as the STOMP converter builds it from a frame: the target
 * macAddress, participant and template ids, and a job id. The STOMP handler compares macAddress
 * with the client.uuid property before forwarding the job in a PrintJobEvent.
 */
package com.norlalia.checkin.printclient.websocket.message;

import java.io.Serializable;

/**
 * Incoming print job.
 */
public final class CheckinPrintJob implements Serializable {

	/**
	 * The mac address of the requested printer.
	 */
	private String macAddress;

	/**
	 * The participant id.
	 */
	private Long participant;

	/**
	 * The template id.
	 */
	private Long template;

	/**
	 * The printjob Id
	 */
	private String jobId;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(final String macAddress) {
		this.macAddress = macAddress;
	}

	public Long getParticipant() {
		return participant;
	}

	public void setParticipant(final Long participant) {
		this.participant = participant;
	}

	public Long getTemplate() {
		return template;
	}

	public void setTemplate(final Long template) {
		this.template = template;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(final String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String toString() {
		// This output is what the handler logs as "Received : {}". The string fields are quoted
		// and the Long ids are not, and null values print as null.
		return "CheckinPrintJob{" +
				"macAddress='" + macAddress + '\'' +
				", participant=" + participant +
				", template=" + template +
				", jobId='" + jobId + '\'' +
				'}';
	}
}
