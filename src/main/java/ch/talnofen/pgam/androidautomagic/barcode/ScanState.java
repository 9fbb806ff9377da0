/*
 * Mutable holder for a Flow, an Action, an ActionNode, two execution contexts and a Connection,
 * plus a finished flag and a timestamp. It has no methods, so callers set and read the fields
 * directly.
 */
package ch.talnofen.pgam.androidautomagic.barcode;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;

import org.jetbrains.annotations.NotNull;

class ScanState {
	@NotNull
	public Flow reader;
	@NotNull
	public Action parser;
	@NotNull
	public ActionNode writer;
	@NotNull
	public ExecutionContext listener;
	@NotNull
	FlowExecutionContext connection;
	@NotNull
	Connection callback;
	boolean finished;
	long timestamp;

}
