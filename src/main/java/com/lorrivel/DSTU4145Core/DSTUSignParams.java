/*
 * Holds DSTU 4145-2002 signature domain parameters: the curve and field data of DSTUDomainParams
 * plus the signature length L_D. Named instances are built from the s_NamedCurves table, with the
 * field polynomial looked up by degree in DSTUField.s_ValidPolyTable. getSignLength derives L_D
 * from the base point order when no length was given.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

/**
 * Параметры цифровой подписи ДСТУ 4145-2002.
 */
public class DSTUSignParams extends DSTUDomainParams
{
	/**
	 * Длина подписи L_D в битах; 0 - наименьшая для порядка базовой точки.
	 */
	protected int m_nSignLength;

	/**
	 * The curve data and the check flag go to DSTUDomainParams; only the signature length is kept
	 * here.
	 */
	public DSTUSignParams(DSTUField f, BigInteger A, BigInteger B, BigInteger BasePointOrder, DSTUPoint BasePoint,
						  G28147Sblock Sblock, int nSignLength, boolean bCheck)
			throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
	{
		super(f, A, B, BasePointOrder, BasePoint, Sblock, bCheck);
		// Zero is stored as given, and getSignLength works out the length on each call.
		m_nSignLength = nSignLength;
	}

	public DSTUSignParams(DSTUSignParams right)
	{
		// The superclass copies the domain parameters, so the signature length must be copied here
		// as well.
		super(right);
		m_nSignLength = right.m_nSignLength;
	}

	/**
	 * @return Длина подписи L_D в битах: заданная, либо 2 * l(n), округлённое до целых байтов.
	 */
	public int getSignLength()
	{
		// An explicit length is returned unchanged, even if it is not a multiple of 16.
		if (m_nSignLength != 0) return m_nSignLength;
		// The order's bit length is rounded up to whole bytes and doubled, one half for s and one
		// for r. For curve 0, n has 163 bits, and (163 + 7) & ~7 = 168 gives 336 bits, so each
		// half is 21 bytes in DSTUSignature.getEncoded.
		return 2 * ((m_BasePointOrder.bitLength() + 7) & ~7);
	}

	/**
	 * This override only delegates to the superclass.
	 */
	@Override
	public DSTUPoint getBasePoint(boolean bCompress)
	{
		return super.getBasePoint(bCompress);
	}

	/**
	 * @return Сжатая базовая точка: x со следом y/x в младшем бите, ceil(m/8) байтов старшими вперёд.
	 */
	public byte[] getEncodedBP()
	{
		// The compressed base point is requested, so the returned x carries the compression bit
		// described above.
		return getBasePoint(true).getXAsBytes(m_Field.getM());
	}

	public static DSTUSignParams getNamedInstance(int index)
	{
		// A new G28147Sblock with no arguments is the default DKE of DSTU 4145.
		return getNamedInstance(index, new G28147Sblock());
	}

	/**
	 * Стандартные кривые ДСТУ 4145-2002 (m = 163, 167, 173, 179, 191, 233, 257, 307, 367, 431).
	 *
	 * @param index Номер кривой, 0..9.
	 * @param Sblock ДКЕ.
	 */
	public static DSTUSignParams getNamedInstance(int index, G28147Sblock Sblock)
	{
		// The table has ten rows, so the valid indexes are 0..9.
		if (index < 0 || index >= s_NamedCurves.length)
			throw new IllegalArgumentException("недопустимый номер именованной кривой: " + index);
		String[] c = s_NamedCurves[index];
		int m = Integer.parseInt(c[0]);
		// The polynomial row is found by the curve degree m, so each m in the table needs a
		// matching row.
		int nPoly = DSTUField.GetDegreeTableIndex(m);
		try
		{
			DSTUField f = new DSTUField(m, DSTUField.s_ValidPolyTable[nPoly][1], DSTUField.s_ValidPolyTable[nPoly][2],
					DSTUField.s_ValidPolyTable[nPoly][3], false);
			// A is parsed as decimal ("0" or "1"), while B, n, x and y are parsed as hex. Passing
			// 0 as the length makes getSignLength derive it from n.
			DSTUSignParams params = new DSTUSignParams(f, new BigInteger(c[1]), DSTUUtils.hexToBigInteger(c[2]),
					DSTUUtils.hexToBigInteger(c[3]),
					new DSTUPoint(DSTUUtils.hexToBigInteger(c[4]), DSTUUtils.hexToBigInteger(c[5])), Sblock, 0, false);
			// Marks the result with the curve's index in s_NamedCurves.
			params.setNamedCurve(true, index);
			return params;
		}
		catch (DSTUInvalidPolyException | DSTUInvalidDomainParamsException e)
		{
			// The checked exceptions are rethrown unchecked, so callers of this factory need not
			// declare them.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * m, A, B, n, x и y базовой точки.
	 */
	static final String[][] s_NamedCurves =
	{
		{"163", "1", "5ff6108462a2dc8210ab403925e638a19c1455d21", "400000000000000000002bec12be2262d39bcf14d",
			"2e2f85f5dd74ce983a5c4237229daf8a3f35823be", "3826f008a8c51d7b95284d9d03ff0e00ce2cd723a"},
		{"167", "1", "6ee3ceeb230811759f20518a0930f1a4315a827dac", "3fffffffffffffffffffffb12ebcc7d7f29ff7701f",
			"7a1f6653786a68192803910a3d30b2a2018b21cd54", "5f49eb26781c0ec6b8909156d98ed435e45fd59918"},
		{"173", "0", "108576c80499db2fc16eddf6853bbb278f6b6fb437d9", "800000000000000000000189b4e67606e3825bb2831",
			"4d41a619bcc6eadf0448fa22fad567a9181d37389ca", "10b51cc12849b234c75e6dd2028bf7ff5c1ce0d991a1"},
		{"179", "1", "4a6e0856526436f2f88dd07a341e32d04184572beb710", "3ffffffffffffffffffffffb981960435fe5ab64236ef",
			"6ba06fe51464b2bd26dc57f48819ba9954667022c7d03", "25fbc363582dcec065080ca8287aaff09788a66dc3a9e"},
		{"191", "1", "7bc86e2102902ec4d5890e8b6b4981ff27e0482750fefc03", "40000000000000000000000069a779cac1dabc6788f7474f",
			"714114b762f2ff4a7912a6d2ac58b9b5c2fcfe76daeb7129", "29c41e568b77c617efe5902f11db96fa9613cd8d03db08da"},
		{"233", "1", "6973b15095675534c7cf7e64a21bd54ef5dd3b8a0326aa936ece454d2c",
			"1000000000000000000000000000013e974e72f8a6922031d2603cfe0d7",
			"3fcda526b6cdf83ba1118df35b3c31761d3545f32728d003eeb25efe96",
			"9ca8b57a934c54deeda9e54a7bbad95e3b2e91c54d32be0b9df96d8d35"},
		{"257", "0", "1cef494720115657e18f938d7a7942394ff9425c1458c57861f9eea6adbe3be10",
			"800000000000000000000000000000006759213af182e987d3e17714907d470d",
			"2a29ef207d0e9b6c55cd260b306c7e007ac491ca1b10c62334a9e8dcd8d20fb7",
			"10686d41ff744d4449fccf6d8eea03102e6812c93a9d60b978b702cf156d814ef"},
		{"307", "1", "393c7f7d53666b5054b5e6c6d3de94f4296c0c599e2e2e241050df18b6090bdc90186904968bb",
			"3ffffffffffffffffffffffffffffffffffffffc079c2f3825da70d390fbba588d4604022b7b7",
			"216ee8b189d291a0224984c1e92f1d16bf75ccd825a087a239b276d3167743c52c02d6e7232aa",
			"5d9306bacd22b7faeb09d2e049c6e2866c5d1677762a8f2f2dc9a11c7f7be8340ab2237c7f2a0"},
		{"367", "1", "43fc8ad242b0b7a6f3d1627ad5654447556b47bf6aa4a64b0c2afe42cadab8f93d92394c79a79755437b56995136",
			"40000000000000000000000000000000000000000000009c300b75a3fa824f22428fd28ce8812245ef44049b2d49",
			"324a6eddd512f08c49a99ae0d3f961197a76413e7be81a400ca681e09639b5fe12e59a109f78bf4a373541b3b9a1",
			"1ab597a5b4477f59e39539007c7f977d1a567b92b043a49c6b61984c3fe3481aaf454cd41ba1f051626442b3c10"},
		{"431", "1", "3ce10490f6a708fc26dfe8c3d27c4f94e690134d5bff988d8d28aaeaede975936c66bac536b18ae2dc312ca493117daa469c640caf3",
			"3fffffffffffffffffffffffffffffffffffffffffffffffffffffba3175458009a8c0a724f02f81aa8a1fcbaf80d90c7a95110504cf",
			"1a62ba79d98133a16bbae7ed9a8e03c32e0824d57aef72f88986874e5aae49c27bed49a2a95058068426c2171e99fd3b43c5947c857d",
			"70b5e1e14031c1f70bbefe96bdde66f451754b4ca5f48da241f331aa396b8d1839a855c1769b1ea14ba53308b5e2723724e090e02db9"},
	};
}
