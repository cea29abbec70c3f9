/*
 * Converts stored locales, each held as three strings (language, country and variant), into a
 * Locale written through the new type manager. A static block looks up four private Locale fields
 * by reflection. The convert and skip paths shown here read only the buffer.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

import java.lang.reflect.Field;
import java.util.Locale;

public final class OldLocaleTypeInfo extends OldTypeInfo
	{
	static Field	ms_localeLanguageField;
	static Field  	ms_localeCountryField;
	static Field  	ms_localeVariantField;
	static Field  	ms_localeHashcodeField;

	//

	static
		{
		// Any failure, such as a Locale without these fields or one refusing access, is swallowed;
		// the lookups run in order, so every field after the failing one stays null.
		try
			{
			Class  clazz  = Locale.class;
			//
			ms_localeLanguageField = clazz.getDeclaredField( "language" );
			ms_localeLanguageField.setAccessible( true );
			//
			ms_localeCountryField  = clazz.getDeclaredField( "country" );
			ms_localeCountryField.setAccessible( true );
			//
			ms_localeVariantField  = clazz.getDeclaredField( "variant" );
			ms_localeVariantField.setAccessible( true );
			//
			ms_localeHashcodeField = clazz.getDeclaredField( "hashcode" );
			ms_localeHashcodeField.setAccessible( true );
			}
		// Ignored
		catch ( Throwable e ) {}
		}


	//

	public OldLocaleTypeInfo( OldTypeManager typeManager )
		{
		super( typeManager, "java.util.Locale", LOCALE_VER_ID );
		}

	//

	public void skipElement( OldBuffer image )
		{
		// Skips the three strings that convertObject reads, in the same order.
		image.skipString();
		image.skipString();
		image.skipString();
		}


	public void convertObject( OldBuffer image, 
		boolean isKey, 
		ConvertManager converter, 
		TYW imageWriter )
		{
		String language = image.readString();
		String country  = image.readString();
		String variant  = image.readString();

		//

		imageWriter.writeElement(converter.getNewTypeManager().t(), new Locale( language, country, variant ));
		}

	}
