/*
 * Describes an array type by its component type and counts its dimensions by following nested
 * array components. The dimension is folded into m_typeIdAndDim at construction and again whenever
 * the type ID is reset. createArrayTypeInfo builds the type one dimension higher by prefixing '['
 * to the class name.
 */
package com.fenvedex.conv1.type;

public abstract class OldArrayTypeInfo extends OldTypeInfo
	{
	static final int  ARRAY_HEADER_SIZE  = 4;

	//

	OldTypeInfo  m_componentTypeInfo;
	int  m_arrayDim;

	//

	public OldArrayTypeInfo( OldTypeManager typeServer, String typeName, OldTypeInfo  componentTypeInfo )
		{
		super( typeServer, typeName, componentTypeInfo.getTypeId());

		m_componentTypeInfo = componentTypeInfo;
		m_arrayDim = 1;
		if ( componentTypeInfo instanceof OldArrayTypeInfo )
			m_arrayDim += ((OldArrayTypeInfo) componentTypeInfo).getArrayDim();
		// A component that is itself a one-dimensional array gives m_arrayDim 2, and 2 is added
		// here.
		m_typeIdAndDim += m_arrayDim;
		}

	//

	/**
 	  * Overriden to include array dimension as well.
	  */
	public void setTypeId( int typeId )
		{
		super.setTypeId( typeId );
		m_typeIdAndDim |= getArrayDim();
		}

	//

	public final OldTypeInfo getComponentTypeInfo()
		{
		return m_componentTypeInfo;
		}

	public final int getArrayDim()
		{
		return m_arrayDim;
		}

	//

	/**
	 * Returns the type names with proper formatting.
	 */
	public final String getPrintableType()
		{
		// Recurses through the component types, adding one [] per level.
		return m_componentTypeInfo.getPrintableType() +"[]";
		}

	//

	public final int getVerIdShortcut() { return -1; }

	//

	protected OldArrayTypeInfo createArrayTypeInfo()
		{
		return new OldObjArrayTypeInfo( m_typeManager, "[" + getClassName(), this );
		}


	}
