package app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of a JPEG from the stream and consumes the stream while doing so. Any
 * read failure or malformed data gives 0.
 */
public class ImageOrientation {

    /*
     * La funzione restituisce i valori:
     * 0 - considerata corretta
     * 90 - ruotare 90 gradi
     * 180 - ruotare a 180 gradi
     * 270 - ruotare a 270 gradi
     */
    public static int getOrientation( InputStream inputStream )
    {
        if (inputStream == null)
            return 0;

        /*
         * Dati da reperire:
         * Tag: 0x0112
         * Size: 2
         * Type: SHORT
         * Valori ammessi:
         *   1 - a posto
         *   3 - ruotare a 180 gradi
         *   6 - ruotare a 90 gradi
         *   8 - ruotare a 270 gradi
         */
        final int TAG_ORIENTATION = 0x0112; // 274 decimal
        final int JPEG_SIGNATURE = 0xFFD8; //Segnatura del file

        byte[] buffer = new byte[8];

        int segmentLength;                       ///Dimensione del segment

        ///Leggo dallo stream i primi 2 bytes, ed estrae il file segment marker
        while ( true )
        {
            // Every marker must begin with 0xFF. Anything else ends the scan with segmentLength 0,
            // which the check after the loop turns into 0.
            if ( !readFully(inputStream,buffer,2) || (buffer[0] & 0xFF) != 0xFF )
            {
                segmentLength = 0;               ///Nessun segmento Exif trovato
                break;
            }

            int marker = (buffer[0] & 0xFF)<<8 | (buffer[1] & 0xFF);

            // These markers carry no length field, so the next two bytes are read directly as
            // another marker.
            if ( marker == 0xFFFF             ||               ///Byte di riempimento
	             marker == JPEG_SIGNATURE     ||               ///Segnatura del file
	             marker == 0xFF01 )                            ///TEM
            {
    		    continue;
    	    }

            // Image data follows start of scan, and EXIF must appear before it.
            if ( marker == 0xFFD9 ||                           ///End of image
                 marker == 0xFFDA )                            ///Start of scan
                return 0;

    		/* Read block */
    		if ( !readFully(inputStream,buffer,2) )
    		    return 0;

    		// JPEG lengths are big-endian and count their own two bytes. For example, 0x0010
    		// leaves 14 payload bytes after the subtraction below.
    		segmentLength = readInt( buffer, 0, 2, false );
            if ( segmentLength < 2 )
            {
                return 0;  /* Segment length includes size bytes */
            }

    		segmentLength -= 2;

    		// Six bytes are needed for "Exif" followed by two zero bytes.
    		if ( marker == 0xFFE1 &&       ///APP1
    		     segmentLength >= 6 )      ///Minimo sei bytes
    		{
                if ( !readFully(inputStream,buffer,6) )
	                return 0;

    			segmentLength -= 6;

    			int val = readInt( buffer, 0, 4, false );

    			if ( val == 0x45786966 /* "Exif" */ )
    			{
                    int val2 = readInt( buffer, 4, 2, false );

    				// Breaking here leaves the stream at the TIFF header, with segmentLength
    				// holding the bytes still unread in this segment.
    				if ( val2 == 0 )
    					break;
    			}
    		}

            /*
             * Salta la sezione
             */
            try
            {
                // For an APP1 segment that is not Exif, segmentLength was already reduced by the
                // six bytes read, so the skip stays aligned. skip may move fewer bytes than asked.
                long left = segmentLength;
                while ( left > 0 )
                {
                    long skipped = inputStream.skip( left );
                    if ( skipped <= 0 )
                    {
                        if ( inputStream.read() < 0 )
                            return 0;
                        skipped = 1;
                    }
                    left -= skipped;
                }
            }
            catch (IOException e) {  return 0; }

        }// while

		// The TIFF header alone is 8 bytes, so anything shorter holds no IFD.
		if ( segmentLength <= 8 )
		    return 0;

	    byte[] exifBuffer = new byte[ segmentLength ];

	    if ( !readFully( inputStream, exifBuffer, segmentLength ) )
	        return 0;

	    /*
	     * Determine the data's byte ordering
	     */
	    int byteOrderIdentifier = readInt( exifBuffer, 0, 4, false );
	    boolean littleEndian;

	    // Each byte-order mark also checks the value 42 in its own byte order.
	    if ( byteOrderIdentifier == 0x49492A00 )          /// "II*\0" (Intel)
	    {
		    littleEndian = true;
	    }
	    else if ( byteOrderIdentifier == 0x4D4D002A )     /// "MM\0*" (Motorola)
	    {
		    littleEndian = false;
	    }
	    else
	    {
		    //NOT VALIDO
		    return 0;
	    }

	    /*
	     * Get the 1st IFD offset, past its 2-byte tag count.
	     */
	    int offset = readInt( exifBuffer, 4, 4, littleEndian ) + 2;

	    // For example, an IFD offset of 8 gives 10, with the tag count at bytes 8 to 9. Below 10
	    // would point into the header; beyond segmentLength would be outside the buffer.
	    if ( offset < 10 || offset > segmentLength )
	    {
		    /*
		     * IFD Offset non valido
		     */
		    return 0;
	    }

	    offset -= 2;                                 //Legge il conteggio dei tag

	    int tagCount = readInt( exifBuffer, offset, 2, littleEndian );

	    offset += 2;

	    int remaining = segmentLength - offset;      //Bytes rimanenti dopo il conteggio

	    // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4. Checking remaining keeps
	    // every entry inside exifBuffer.
	    while ( tagCount-- > 0 && remaining >= 12 )
	    {
		    int tagType = readInt( exifBuffer, offset, 2, littleEndian );

		    if ( tagType == TAG_ORIENTATION )               ///Tag orientation Marker
		    {
	            // A SHORT value sits in the first two bytes of the 4-byte value field, at entry
	            // offset + 8.
	            int orientation =  readInt( exifBuffer, offset + 8, 2, littleEndian );                  ///Tag orientation

			    /*
			     * Compute a numeric rotation amount
			     */
	            switch ( orientation ) {
	                case 1: return 0;
	                case 3: return 180;
	                case 6: return 90;
	                case 8: return 270;
	                // Mirrored EXIF orientations (2, 4, 5, 7) and unknown values all give 0.
	                default:
			            ///VAlore non ammesso
		                return 0;
			    }// switch

		    }// if

		    offset += 12;
		    remaining -= 12;
	    }

        /*
         * Tag orientation non trovato
         */
	    return 0;
	}// getOrientation


    /**
     * itemLength is 2 or 4. Little-endian input is read from its last byte backwards, so bytes are
     * always combined most significant first. For example, 2A 00 read little-endian gives 0x002A =
     * 42. A 4-byte value with its top bit set comes back negative.
     */
    private static int readInt( byte[] source, int offset, int itemLength, boolean littleEndian )
    {
        //il parametro itemLength deve essere 2 o 4

        int ret = 0;

        int loop=0;
        int cursor=0;

        if ( littleEndian )
        {
            loop=itemLength;
            cursor=offset+(itemLength-1);
        }
        else
        {
            loop=itemLength;
            cursor=offset;
        }

        for(int cc=0; cc < loop; cc++)
        {
            //Mette insieme i dati, dal MSB verso l'LSB
            ret = (ret << 8) | (source[cursor] & 0xFF);

           //cursore++
            if (littleEndian)
            {
                //little-endian:
                cursor--;
            }
            else
            {
                //big-endian:
                cursor++;
            }
        }

        return ( ret );

    }// readInt



    /**
     * True only when len bytes could be read, over as many reads as the stream needs. The end of
     * the stream or an IOException gives false.
     */
    private static boolean readFully( final InputStream in, byte[] buffer, int len )
    {
        boolean ok;

	    try
	    {
		    int read = 0, n;
		    while ( read < len && ( n = in.read( buffer, read, len - read ) ) > 0 )
			    read += n;
		    ok = ( read == len );
	    }
	    catch ( IOException e )
	    {
		    ok = false;
	    }

	    return ok;
    }


}// class
