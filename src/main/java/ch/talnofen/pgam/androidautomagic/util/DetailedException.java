/*
 * Empty AppException subclass; only its implicit no-argument constructor can create it.
 */
package ch.talnofen.pgam.androidautomagic.util;

public class DetailedException extends AppException
{
}
