/*
 * Builds and parses an in-memory archive of named byte blobs. Entries go into the parallel files
 * and datas arrays through addFile or parsePackdata, and are read back by name through the
 * getPackData methods. PutFiles writes a 16-byte header, then four ints (total size, entry count,
 * name-table offset, data offset), a per-entry size table, NUL-terminated names and the data. The
 * header's first seven bytes hold the version text XORed with the key. With g_secure_flg set, the
 * size is stored complemented and everything from offset 32 goes through a byte substitution keyed
 * by the entry count, which the parser detects from the size's sign bit and undoes.
 */
package jp.co.evrevan.framework;

import jp.co.evrevan.framework.util.FrameworkUtility;

class PackSF2 {
	/**
	 * Header bytes 0..15 hold the key-XORed version text; the four header ints start right after,
	 * at offset 16.
	 */
	private static final int   PACKSF2_HEADSIZE 				 = 16;
	private static final String PACKSF2_VERSION   				 = "PackSF2";
	private static final byte[] BYTE_TRUE						= "1".getBytes();
	private static final byte[] BYTE_FALSE						= "0".getBytes();
	/**
	 * Cycled byte by byte by keyPack; since XOR undoes itself, the same routine both writes and
	 * checks the version text.
	 */
	private String packsf2_header_key = "";
	
	/**
	 * files[i] names datas[i]; both arrays are replaced together, never grown in place.
	 */
	private String[] files                                    = new String[0];
	private byte[][] datas                                    = new byte[0][];
	/**
	 * Only PutFiles reads this; parsing decides secure mode from the buffer itself.
	 */
	public boolean   g_secure_flg                               = true;

	//セキュアデータ変換用文字変換テーブル
	byte[]   baTable      = null;

	/**
	 * コンストラクタ
	 */
	public PackSF2( String key, boolean secure_flg ){
		this.packsf2_header_key = key;
		this.g_secure_flg = secure_flg;
	}

	/**
	 * コンストラクタ
	 */
	public PackSF2( String key ){
		this( key, true );
	}

	/**
	 * ファイルの追加
	 * 
	 * @param	filename	作成ファイル名
	 * @param	b			バイトデータ
	 */
	public final void addFile(String filename, byte[] b) {

		// An existing name keeps its position and gets new data; a new name is appended, so
		// insertion order is pack order.
		synchronized( this ){
			int     len    = files.length;
			boolean search = false;
			for (int i = 0; i < len; i++) {
				if (files[i].equals(filename)) {
					datas[i] = b;
					search    = true;
					break;
				}
			}
			if (!search) {
				String[]		tmpFiles	= new String[files.length+1];
				byte[][]		tmpDatas	= new byte[datas.length + 1][];
				System.arraycopy(files, 0, tmpFiles, 0, files.length);
				System.arraycopy(datas, 0, tmpDatas, 0, datas.length);
				tmpFiles[tmpFiles.length-1] = filename;
				tmpDatas[tmpDatas.length-1] = b;
				files 						= tmpFiles;
				datas 						= tmpDatas;
			}
		}
		// The entry count may have changed, and the cached decode table depends on it.
		baTable      = null;
	}
	
	/**
	 * ファイルの追加
	 * 
	 * @param	filename	作成ファイル名
	 * @param	text		文字列データ
	 */
	public final void addFile(String filename, String text) {
		addFile( filename, FrameworkUtility.str2byte( text ) );
	}

	/**
	 * ファイルの追加
	 * 
	 * @param	filename	作成ファイル名
	 * @param	i			数値
	 */
	public final void addFile(String filename, int i ) {
		addFile( filename, FrameworkUtility.int2byte_l( i ) );
	}
	
	/**
	 * ファイルの追加
	 *
	 * @param	filename	作成ファイル名
	 * @param	flg			真偽値
	 */
	public final void addFile(String filename, boolean flg ) {
		// Stored as one text byte; getPackDataBool treats only the exact "1" bytes as true.
		addFile( filename, flg ? BYTE_TRUE : BYTE_FALSE );
	}

	/**
	 * ファイルの追加
	 *
	 * @param	filename	作成ファイル名
	 * @param	l			long値
	 */
	public final void addFileLong(String filename, long l ) {
		// Stored as decimal text, which getPackDataLong parses back.
		addFile( filename, Long.toString(l) );
	}


	/**
	 * パックヘッダー情報を暗号化、復号化
	 * 
	 * @param	pPackHeader		ヘッダー領域データ
	 */
	private final void keyPack(byte[] pPackHeader ) {
		int k = 0;
		byte[] pKey = FrameworkUtility.str2byte( this.packsf2_header_key );
		// Touches at most 16 bytes, stops early at the end of a shorter array such as isPackSf2's
		// seven-byte copy, and wraps the key index to 0 after its last byte.
		for (int i = 0; i < PACKSF2_HEADSIZE; i ++) {
			pPackHeader[i] ^= pKey[k];
			if (k >= pKey.length-1) {
				k = 0;
			} else {
				k++;
			}
			if (i >= pPackHeader.length-1) {
				break;
			}
		}
	}

	/**
	 * バッファをPackSF2形式かチェック
	 * 
	 * @param	pBufIdx		変換前データ
	 * @return	バッファがPackSF2形式の場合はtrue、 形式外の場合はfalse
	 */
	final boolean isPackSf2(byte[] pBufIdx ) {
		//PackSF2バージョン情報(先頭７バイト)を復号化
		byte[]  pBufHeader = new byte[PACKSF2_VERSION.length()];
		// Only a copy is decoded, leaving the caller's buffer intact; a buffer shorter than seven
		// bytes makes arraycopy throw.
		System.arraycopy( pBufIdx, 0, pBufHeader,  0, pBufHeader.length );
		keyPack( pBufHeader );
		//バージョン情報を比較
		return (new String(pBufHeader)).equals( PACKSF2_VERSION );
	}

	/**
	 * Pack用のbyte情報生成
	 * 
	 * @return	Pack用のbyte情報
	 */
	public final byte[] PutFiles() {

		int iFileCount = 0;
		int iFatSize   = 0;
		int iBufSize   = 0;
		int iW00;
		for (iW00 = 0; iW00 < files.length; iW00++ ) {
			// Entries with null data are neither counted nor written.
			if (datas[iW00] != null) {
				iFileCount += 1;
				// The +1 reserves the NUL terminator, which comes from the zero-filled new array.
				iFatSize   += FrameworkUtility.str2byte( files[iW00] ).length + 1;
				iBufSize   += datas[iW00].length;
			}
		}

		// Example: "a" with 3 bytes and "bc" with 5 give count 2, names 5, data 8, so 8+8+16+5 =
		// 37 and a 53-byte buffer.
		iBufSize += (iFileCount * 4) + (4 * 4) + iFatSize;

		byte[]  pBuf       = new byte[ iBufSize + PACKSF2_HEADSIZE ];
		// Equals PACKSF2_HEADSIZE, so the four ints sit at 16..31 and the size table follows at
		// 32.
		int	 pBufIdx4   = (4 * 4);
		int	 pBufIdxF   = PACKSF2_HEADSIZE+(iFileCount * 4)+(4 * 4);
		// In the example names start at 16+8+16 = 40 and data at 45; stored relative to the header
		// these become 24 and 29.
		int	 pBufIdx    = pBufIdxF + iFatSize;

		//ヘッダーを書き込む
		System.arraycopy( FrameworkUtility.str2byte( PACKSF2_VERSION ),  0, pBuf , 0, FrameworkUtility.str2byte( PACKSF2_VERSION ).length );
		// Only the first 16 bytes are XORed, while everything past the version text is still zero.
		this.keyPack( pBuf );

		if (this.g_secure_flg == true) {
			// Complementing sets the sign bit for any non-negative size, and the parser takes that
			// bit as the secure marker.
			iBufSize = ~iBufSize;
		}
		
		System.arraycopy( FrameworkUtility.int2byte_l(  iBufSize ),  0, pBuf, pBufIdx4, 4 );pBufIdx4+=4;
		System.arraycopy( FrameworkUtility.int2byte_l(  iFileCount ), 0, pBuf, pBufIdx4, 4 );pBufIdx4+=4;
		System.arraycopy( FrameworkUtility.int2byte_l(  pBufIdxF-PACKSF2_HEADSIZE ), 0, pBuf, pBufIdx4, 4 );pBufIdx4+=4;
		System.arraycopy( FrameworkUtility.int2byte_l(  pBufIdx-PACKSF2_HEADSIZE  ), 0, pBuf, pBufIdx4, 4 );pBufIdx4+=4;

		for (iW00=0; iW00 < files.length; iW00++) {
			if (datas[iW00] == null) {
				continue;
			}
			//サイズ
			System.arraycopy( FrameworkUtility.int2byte_l(  datas[iW00].length ), 0, pBuf, pBufIdx4, 4 );pBufIdx4+=4;

			//ファイル名
			byte[] b = FrameworkUtility.str2byte( files[iW00] );
			// Skipping one extra byte leaves the zero terminator in place.
			System.arraycopy( b, 0, pBuf, pBufIdxF, b.length );pBufIdxF+=b.length+1;

			//データ本体
			System.arraycopy( datas[iW00], 0, pBuf, pBufIdx, datas[iW00].length );pBufIdx+=datas[iW00].length;
		}

		//ヘッダー以降の領域をセキュア変換
		if (this.g_secure_flg == true) {
			// Starting at 32 keeps the header and the four ints readable; ~iBufSize restores 37 in
			// the example, and 37-16 = 21 bytes covers 32..52 to the end. The entry count is the
			// key the decoder rebuilds from files.length.
			SecurityChange( pBuf, 32, ~iBufSize-PACKSF2_HEADSIZE, iFileCount );
		}

		return pBuf;
	}

	/**
	 * セキュアデータを変換
	 * 
	 * 
	 * @param pBuf			変換対象データ
	 * @param idx			変換開始位置
	 * @param iSize			変換データサイズ
	 * @param iKey			鍵情報
	 */
	private final void SecurityChange( byte[] pBuf, int idx, int iSize, int iKey ) {
		// Row 0 is the forward substitution, row 1 its inverse, which is what gets applied here.
		int[][]    iaTable = new int[2][256];
		
		//テーブル作成
		int    iW00     = iKey & 0x1f;
		// Example: 2 entries give 2 & 0x1f = 2, raised by 10 to 12; 35 entries give 3.
		byte   bTKey    = (byte)(  (iW00<3) ? (iW00+10) : (iW00) );
		short  idx00  = 0;

		//エンコード・デコード変換テーブル作成
		for (iW00=0; iW00<256; iW00++) {
			iaTable[0][iW00] = -1;
		}
		// Zero always maps to zero, so name terminators survive substitution and the parser can
		// test raw bytes for 0.
		iaTable[0][0] = 0;
		// Each next value lands by stepping bTKey unassigned slots forward, wrapping at 256; with
		// key 12, value 1 lands at slot 12.
		for (iW00=1; iW00<256; iW00++) {
			int iW01 = bTKey;
			while (iW01>0) {
				idx00++;
				idx00 &= 0xff;
				if (iaTable[0][idx00] == -1) {
					iW01 -= 1;
				}
			}
			iaTable[0][idx00] = iW00;
		}
		for (iW00=0; iW00<256; iW00++) {
			//デコードテーブルを逆変換テーブルに変換
			iaTable[1][ iaTable[0][iW00] ] = iW00;
		}

		for (iW00=0; iW00<iSize; iW00++) {
			pBuf[idx + iW00] = (byte)iaTable[1][ 0xff & pBuf[idx + iW00] ];
		}
	}

	/**
	 * packデータを解析して、PackSF2オブジェクトに登録
	 * 
	 * @param b				Pack用のbyte情報
	 * 
	 * @return	解析に成功した場合はtrue、失敗した場合はfalse
	 */
	public final boolean parsePackdata(byte[] b ) {
		try {
			// Any exception, such as an index out of range on a truncated buffer, is logged and
			// reported as false.
			return _parsePackdata( b );
		} catch( Exception e ) {
			DLog.error(e);
		}
		return false;
	}

	private final boolean _parsePackdata(byte[] b ) {
		// Previous content is dropped even if parsing then fails.
		files                  = new String[0];
		datas                  = new byte[0][];
		baTable                = null;

		if (b == null || b.length == 0) {
			return false;
		}

		//Pakcバージョン取得・チェック
		if( this.isPackSf2( b ) ) {
			int iBufSize    = FrameworkUtility.byte2int_l( b, PACKSF2_HEADSIZE );
			// A local flag shadows the field, so parsing never changes g_secure_flg.
			boolean g_secure_flg = false;
			if ((iBufSize & 0x80000000) == 0x80000000) {
				g_secure_flg = true;
			}
			if (g_secure_flg == true) {
				iBufSize = ~iBufSize;
			}
			int iFileCount  = FrameworkUtility.byte2int_l( b, PACKSF2_HEADSIZE+4 );
			int pBufIdxF    = FrameworkUtility.byte2int_l( b, PACKSF2_HEADSIZE+4+4 )+PACKSF2_HEADSIZE;
			int pBufIdx     = FrameworkUtility.byte2int_l( b, PACKSF2_HEADSIZE+4+4*2 )+PACKSF2_HEADSIZE;
			// Sized before the first decode so the lazily built baTable sees files.length equal to
			// the stored count, matching the encoder's key.
			files                  = new String[iFileCount];
			datas                  = new byte[iFileCount][];

			//ファイルセットアップ
			int	pBufIdx4   = PACKSF2_HEADSIZE + 4*4;
			for (int i = 0; i < iFileCount; i++) {
				int dataSize;

				//サイズ
				if (g_secure_flg == true) {
					dataSize = FrameworkUtility.byte2int_l( ChangeSecureData(b, pBufIdx4, 4), 0 );
				} else {
					dataSize = FrameworkUtility.byte2int_l( b, pBufIdx4 );
				}
				datas[i] = new byte[dataSize];

				//ファイル名
				byte[] b_name = new byte[b.length - pBufIdxF];
				int idx = 0;
				// Testing the raw byte is valid in secure mode because substitution keeps 0 as 0.
				while (b[pBufIdxF] != 0) {
					b_name[idx] = (g_secure_flg?  ChangeSecureData(b[pBufIdxF]):b[pBufIdxF]);
					idx++;
					pBufIdxF++;
					if (idx >= b_name.length) {
						FrameworkUtility.println( "b_name buf over" );
						break;
					}
				}
				files[i] = new String(b_name, 0, idx);

				
				//データ本体
				if (g_secure_flg == true) {
					System.arraycopy( ChangeSecureData(b, pBufIdx, datas[i].length), 0, datas[i], 0, datas[i].length );
				} else {
					System.arraycopy( b, pBufIdx, datas[i], 0, datas[i].length );
				}

				// Skips the terminator; all three cursors advance together.
				pBufIdxF += 1;
				pBufIdx4 += 4;
				pBufIdx  += datas[i].length;
			}

			return true;
		}
		return false;
	}
	
	/**
	 * 指定したインデックスPackデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				パックファイルインデックス
	 */
	public final int getPackDataIndex( String filename ) {
		int i;
		for( i=0; i<files.length; i++ ) {
			if( filename.equals( files[i] ) ) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Packデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				byte型のPackデータ
	 */
	public final byte[] getPackData( String filename ) {
		int    idx = getPackDataIndex( filename );
		// A missing name yields an empty array; a found one returns the stored array itself, so
		// writes to it change the pack.
		return (idx == -1)? (new byte[0]) : (datas[idx]);
	}

	/**
	 * Packデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				String型のPackデータ
	 */
	public final String getPackDataString( String filename ) {
		return new String( getPackData( filename ) );
	}

	/**
	 * Packデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				int型のPackデータ
	 */
	public final int getPackDataInt( String filename ) {
		return FrameworkUtility.byte2int_l( getPackData( filename ) );
	}

	/**
	 * Packデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				long型のPackデータ
	 */
	public final long getPackDataLong( String filename ) {
		long l = -1;
		try {
			// Returns -1 for a missing name, whose empty text fails to parse, or for non-numeric
			// data.
			l = Long.parseLong( getPackDataString( filename ) );
		} catch( Exception ex ) {
		}
		return l;
	}

	/**
	 * Packデータを取得
	 * 
	 * @param filename		パックファイル名
	 * @return				boolean型のPackデータ
	 */
	public final boolean getPackDataBool( String filename ) {
		return FrameworkUtility.equalBytes( this.getPackData(filename), BYTE_TRUE );
	}

	/**
	 * Packデータ中のファイルリストを取得
	 * 
	 * @return	ファイルリスト
	 */
	public final String[] getFilelist() {
		String[] tmpList = new String[ files.length ];
		// A copy, so callers cannot rename entries through it.
		System.arraycopy( this.files, 0, tmpList, 0, tmpList.length );
		return tmpList;
	}

	/**
	 * 自身のメンバを指定されたPackSF2オブジェクトにコピー
	 * 
	 * @param toObject		メンバのコピー先オブジェクト
	 */
	public final void copyTo( PackSF2 toObject ) {
		// clone copies only the outer arrays, so both objects share the byte arrays; key, flag and
		// decode table are not copied.
		toObject.files = this.files.clone();
		toObject.datas = this.datas.clone();
	}

	/**
	 * セキュアデータを復号化
	 * 
	 * @param bDat		変換前データ
	 * @return			変換済みデータ
	 */
	private final byte ChangeSecureData(byte bDat ) {
		int iW00 ;
		if (this.baTable == null) {
			this.baTable  = new byte[256];
			
			//テーブル作成
			iW00 = this.files.length & 0x1f;
			byte   bTKey = (byte)(  (iW00<3) ? (iW00+10) : (iW00) );
			short  idx   = 0;

			for (iW00=0; iW00<256; iW00++) {
				this.baTable[iW00] = (byte)0xff;
			}
			this.baTable[0] = (byte)0;
			for (iW00=1; iW00<256; iW00++) {
				int iW01 = bTKey;
				while (iW01>0) {
					idx++;
					idx &= 0xff;
					if (this.baTable[idx] == (byte)0xff ) {
						iW01 -= 1;
					}
				}
				this.baTable[idx] = (byte)(iW00 & 0xff);
			}
		}
		// Masking gives an index 0..255; the forward table undoes SecurityChange's inverse table.
		iW00  = 0xff & bDat;
		return this.baTable[iW00];
	}

	/**
	 * セキュアデータ復号化
	 * 
	 * @param src		復号化変換前データ
	 * @param idx		変換開始位置
	 * @param len		復号化データ長
	 * @return			復号化変換済みデータ
	 */
	private final byte[] ChangeSecureData(byte[] src, int idx, int len ) {
		byte[] dest = new byte[len];
		for (int i=0; i<len; i++ ) {
			dest[i] = this.ChangeSecureData(src[idx + i]);
		}
		return dest;
	}

	/**
	 * パッケージ情報をログに出力(デバッグ用)
	 */
	public final void debugInfo() {
		DLog.debug( "pack info------------------------" );
		String[] filelist = this.getFilelist();
		for( int i=0; i<filelist.length; i++ ) {
			DLog.debug( "file[" + i +"] "+ filelist[i] );
		}
		DLog.debug( "----------------------------------" );
	}
}
