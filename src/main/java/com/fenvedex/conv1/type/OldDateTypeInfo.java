/*
 * Converts stored date values. A compressed millisecond timestamp is read and turned into a
 * java.util.Date or the java.sql subclass chosen by the type ID, then handed to the writer.
 * Timestamps carry an extra nanosecond field, which the convert and skip paths must both consume
 * to keep the buffer aligned.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;
import com.fenvedex.o.VUT;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public final class OldDateTypeInfo extends OldMutableTypeInfo
	{
	//

	public OldDateTypeInfo( OldTypeManager typeServer, String typeName, int typeId )
		{
		super( typeServer, typeName, typeId );
		}

	//

	public int  getTypeCode()  { return DATE_CODE; }

	//

	public void convertObject( OldBuffer image, 
		boolean isKey, 
		ConvertManager converter, 
		TYW imageBuffer )
		{
		//

		Date value;
		long timestamp = image.readCompressedLong();
		switch ( m_typeId )
			{

			// -- java.util.Date?
			case UTIL_DATE_VER_ID:
				value = new Date(timestamp);
				break;

			// -- java.sql.Date?
			case SQL_DATE_VER_ID:
				value = new java.sql.Date(timestamp);
				break;

			// -- java.sql.Time?
			case SQL_TIME_VER_ID:
				value = new Time(timestamp);
				break;

			// -- java.sql.Timestamp?
			case SQL_TIMESTAMP_VER_ID:
				Timestamp ts = new Timestamp(timestamp);
				// setNanos replaces the fractional second taken from the millisecond value, so the
				// stored field supplies the whole sub-second part.
				ts.setNanos(image.readCompressedUInt());
				value = ts;
				break;

			// -- Unknown type ID.
			default:
				// Any other type ID is rejected here, so the rest of the image is never read with
				// the wrong layout.
				throw new RuntimeException( "Internal Exception" );
			}

		//

		VUT.i(value).O(imageBuffer);
		}


	//

	public void skipElement( OldBuffer image )
		{
		image.skipCompressedLong();
		// Must consume exactly what convertObject reads: a Timestamp carries the extra nanosecond
		// number.
		if ( m_typeId == SQL_TIMESTAMP_VER_ID )
			image.skipCompressedUNum();
		}
	}
