package br.com.jaldazo.sitef.android;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Serves the pinpad serial protocol from memory. write() takes a request packet and runs it
 * through startCmd(). The framed reply is buffered and handed back byte by byte through
 * readCtrl(), readSyn() and readData().
 */
abstract class PinPadDriverLib implements IPinPadDriver {
	final static String LOGTAG = "PPDriverLib";

	/**
	 * Buffer con la respuesta del pinpad. Al leer se consume el dato, pero se
	 * puede retroceder la posicion de lectura (rewind) para volver a leerlo.
	 */
	private final PPBuffer ppCompResult = new PPBuffer();

	/**
	 * Lista de notificaciones cola.
	 */
	private Queue<String> notifyQueue = new LinkedList<String>();

	/**
	 * Comando que se esta ejecutando.
	 */
	private String ppCompCmd;

	public PinPadDriverLib() {
	}

	private final class PPBuffer {
		/**
		 * Buffer donde se almacena la salida del pp para el comando enviado con
		 * metodo write().
		 */
		private byte[] Buffer;

		/**
		 * Posicion de lectura.
		 */
		private int ReadPos;

		PPBuffer() {
			clear();
		}

		void clear() {
			Buffer = new byte[0];
			ReadPos = 0;
		}

		void reset() {
			// On a NAK the same reply is sent again without rerunning the command. A leading ACK
			// is skipped so the next read starts at the SYN byte.
			if (Buffer.length > 0 && (Buffer[0] == (byte) 0x06))
				ReadPos = 1;
			else
				ReadPos = 0;
		}

		public int length() {
			return (Buffer.length - ReadPos);
		}

		public void setByteResult(Byte ctrl) {
			ReadPos = 0;
			if (ctrl == null)
				Buffer = new byte[0];
			else
				Buffer = new byte[] { ctrl };
		}

		/**
		 * Antepone el comando y el status (3 digitos) a la salida del pinpad.
		 */
		private byte[] adicionaCmdEStatus(String cmd, StCode st, byte[] pOutput) {
            // The extra 6 bytes are 3 command characters and 3 status digits. cmd must have at
            // least 3 characters. For example, status code 7 is written as "007".
            byte[] pOutputWithStatus = new byte[pOutput.length + 6];
            int dstpos = 0;

            byte[] bCmd = cmd.getBytes(StandardCharsets.ISO_8859_1);
            for (int j = 0; j < 3; j++, dstpos++)
                pOutputWithStatus[dstpos] = bCmd[j];

            byte[] bStatus = String.format(Locale.ENGLISH, "%03d", st.code())
                    .getBytes(StandardCharsets.ISO_8859_1);
            for (int j = 0; j < 3; j++, dstpos++)
                pOutputWithStatus[dstpos] = bStatus[j];

            System.arraycopy(pOutput, 0, pOutputWithStatus, dstpos, pOutput.length);
            return pOutputWithStatus;
        }

        private byte[] escapaCtrl(byte[] data) {
            // Bytes 0x13, 0x16 and 0x17 become 0x13 followed by the byte plus 0x20, so 0x16 is
            // sent as 0x13 0x36. This keeps framing bytes out of the data. In the worst case every
            // byte doubles, which sets the allocation size.
            byte[] dataWithExtraBytes = new byte[data.length * 2 + 6];

            int dstpos = 0;
            for (byte b : data) {
                if (b == (byte) 0x13 || b == (byte) 0x16 || b == (byte) 0x17) {
                    dataWithExtraBytes[dstpos++] = (byte) 0x13; // Esc start char.
                    b = (byte) ((b & 0xff) + 0x20);
                }
                dataWithExtraBytes[dstpos++] = b;
            }

            return Arrays.copyOfRange(dataWithExtraBytes, 0, dstpos);
        }

		/**
		 * Form a PinPad response buffer using all the data: cmd, status, data
		 * and crc16. If the command does not has data neither a cmd code status,
		 * the responses format is 0x6 or 0x15 only.<br>
		 * <br>
		 * El resultado tiene el formato packeteado para la respuesta al puerto.
		 */
		public void setResult(String cmd, StCode st, byte[] pOutput, boolean btACK) {
            ReadPos = 0;

            // A null command yields a bare NAK.
            if (cmd == null) {
                Buffer = new byte[] { (byte) 0x15 };
                return;
            }

            // With no output, ST_OK gives a bare ACK, or nothing when btACK is false. Any other
            // status still builds a frame with empty data.
            if (pOutput == null) {
                if (st == StCode.ST_OK) {
                    if (btACK) {
                        Buffer = new byte[] { (byte) 0x06 };
                    } else {
                        Buffer = new byte[0];
                    }
                    return;
                }
                pOutput = new byte[0];
            }

            if (st == StCode.PP_NOTIFY) {
                st = StCode.ST_OK;
                cmd = "NTM";
            }

            // The CRC below is computed over this unescaped form, while the frame carries the
            // escaped form.
            byte[] cmdOutput = adicionaCmdEStatus(cmd, st, pOutput);

            // escapar caracteres de control
            byte[] data = escapaCtrl(cmdOutput);

            // asignamos crc
            short crc16 = PinPadCtrl.crc16(cmdOutput, 0, cmdOutput.length, true);

            // posicion de escritura
            int i = 0;

            // The frame adds SYN, ETB and two CRC bytes, plus one ACK when btACK is set. For
            // example, 10 escaped bytes give a 15-byte buffer with ACK.
            if (btACK) {
                /*
								 * ACK | ReqCtrl(0x16) | Data | CtrlPkt(0x17) |
								 * MSB | LSB
								 */
                Buffer = new byte[data.length + 5];
            } else {
                /*
								 * ReqCtrl(0x16) | Data | CtrlPkt(0x17) |
								 * MSB | LSB
								 */
                Buffer = new byte[data.length + 4];
            }

            if (btACK)
                Buffer[i++] = (byte) 0x06;

            Buffer[i++] = (byte) 0x16;

            System.arraycopy(data, 0, Buffer, i, data.length);
            i += data.length;

            Buffer[i++] = (byte) 0x17;

            // most significant byte first
            Buffer[i++] = (byte) ((crc16 >> 8) & 0xFF); // MSB
            Buffer[i++] = (byte) (crc16 & 0xFF); // LSB
        }

        /**
		 * Read the next byte from the buffer.
		 */
		public Byte readFirst() {
			Byte ret = null;

			// Returns null once the buffer is consumed.
			if (ReadPos >= Buffer.length)
				return ret;

			ret = Buffer[ReadPos];

			// Warning
            if (ret != (byte) 0x6 && ret != (byte) 0x15) {
                // Unexpected bytes are only logged and are still consumed.
                if (ret != (byte) 0x4 && ret != (byte) 0x16)
                    Log.e(LOGTAG, "Unexpected byte: " + ret.toString());
            }
			++ReadPos;

			return ret;
		}

		/**
		 * Return indexPos back.
		 * 
		 * @param i
		 *            Return back the index position in the buffer.
		 */
		public boolean rewind(int i) {
			int ndx = ReadPos - i;

			// A rewind out of range fails and leaves the position unchanged.
			if (ndx < 0 || ndx >= Buffer.length)
				return false;

			ReadPos = ndx;

			return true;
		}

		public byte[] read() {
			byte[] ret = Arrays.copyOfRange(Buffer, ReadPos, Buffer.length);
			ReadPos = Buffer.length;
			return ret;
		}
	};

	/**
	 * Result of a pinpad command.
	 */
	static class CmdResult {
		private byte[] ppOutput;
		private StCode ppStatus;

		private void init(StCode pStatus, byte[] pOutput) {
			ppOutput = pOutput;
			ppStatus = pStatus;
		}

		public CmdResult(StCode pStatus, byte[] pOutput) {
			init(pStatus, pOutput);
		}

		/**
		 * Only ST_OK and PP_NOTIFY keep the text, and other statuses get null output. With
		 * prependLength, a three-digit length goes in front, so "HELLO" becomes "005HELLO". An
		 * empty buffer gets no prefix. ISO-8859-1 gives one byte per character, so the character
		 * count matches the byte count.
		 */
		public CmdResult(StCode pStatus, StringBuffer buffer, boolean prependLength) {
            byte[] data = null;
            if (buffer != null && (pStatus == StCode.ST_OK || pStatus == StCode.PP_NOTIFY)) {
                byte[] output;
                int dstpos = 0;

                if (prependLength && buffer.length() > 0) {
                    output = new byte[buffer.length() + 3];
                    dstpos = 3;

                    byte lenstr[] = String.format(Locale.ENGLISH, "%03d", buffer.length()).getBytes();
                    output[0] = lenstr[0];
                    output[1] = lenstr[1];
                    output[2] = lenstr[2];
                } else {
                    output = new byte[buffer.length()];
                    dstpos = 0;
                }

                byte[] bpOutput = buffer.toString().getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(bpOutput, 0, output, dstpos, buffer.length());

                data = output;
            }
            init(pStatus, data);
        }

		public CmdResult(StCode pStatus) {
			init(pStatus, null);
		}

		public byte[] getPpOutput() {
			return ppOutput;
		}

		public String getPpOutputString() {
			return (ppOutput == null) ? null : new String(ppOutput, StandardCharsets.ISO_8859_1);
		}

		public StCode getPpStatus() {
			return ppStatus;
		}
	}

	/**
	 * Checks the status of the blocking command in progress.
	 * 
	 * @param ppCmd Command that needs to check the operation status
	 * @return An errorcode with the pinpad status.
	 */
	abstract CmdResult checkBlockingCmd(String ppCmd, StringBuffer notifyBuffer);

	/**
	 * Aborts a command.
	 * 
	 * @return An integer with the pinpad error status, even 0 (success).
	 */
	abstract int abortCmd();

	/**
	 * Starts a pinpad command.
	 */
	abstract CmdResult startCmd(String cmd, byte[] ppInput);

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public void terminate() {
	}

	@Override
	public void flush() {
		// remove from results list.
		ppCompResult.clear();
	}

	@Override
	public int write(byte[] buffer) {
		CmdResult r = null;

		int ret = buffer.length;

		// Single-byte writes are control bytes. CAN aborts the command, NAK rewinds the reply, and
		// any other byte is ignored. Each of them reports the full length as written.
		if (buffer.length == 1) {
			if (buffer[0] == 0x18) {
				// CAN: abortar el comando en curso
				int abortRet = abortCmd();

				// An EOT is queued even when the abort fails. In that case the command is
				// forgotten and -1 is returned.
				if (abortRet != 0) {
					Log.e(LOGTAG, "PP_Abort error: " + abortRet);
					ppCompCmd = null;
					ret = -1;
				}

				ppCompResult.setByteResult((byte) 0x04);
				return ret;
			} else if (buffer[0] == (byte) 0x15) {
				// Reiniciar valor leido
				ppCompResult.reset();
				return ret;
			} else
				return ret;
		}

		// A special case, msg is too small.
		if (buffer.length < 7)
			throw new Error("Invalid PPComp input (" + buffer.length + ").");

		// Reconstruct the cmd
		ppCompCmd = new String(buffer, 1, 3, StandardCharsets.ISO_8859_1);

		// The command code comes from bytes 1 to 3, after the leading framing byte.
		CliSiTefI.log(LOGTAG, "cmd [" + ppCompCmd + "]");

		// clear notification list
		synchronized (notifyQueue) {
			// Notifications left over from the previous command are dropped.
			notifyQueue.clear();
		}

		// run the command asynchronously, so only the first call,
		// we start and the rest of the calls we check out the
		// command running.
		try {
			// run the command in async mode
			r = startCmd(ppCompCmd, buffer);
		} catch (Throwable e) {
			// Any failure in startCmd becomes PP_EXECERR, so write() always leaves a framed reply
			// to read.
			PinPadCtrl.traceException("PPEnvia", e);

			PinPadCtrl.trace("Ocorreu excecao na biblioteca do pinpad, vamos forcar status 16.", null);

			r = new CmdResult(StCode.PP_EXECERR);
		}

		// save the result
		ppCompResult.setResult(ppCompCmd, r.getPpStatus(), r.getPpOutput(), true);

		return ret;
	}

	@Override
	public PinPadDriverReadResult<Byte> readCtrl(int timeInMiliseconds) {
		PinPadDriverReadResult<Byte> ret = new PinPadDriverReadResult<Byte>();
		ret.error = true;
		ret.complete = false;
		ret.data = null;

		// Lee el byte de control (EOT, ACK o NAK).
		Byte b = ppCompResult.readFirst();

		// Only EOT, ACK or NAK count as success. Any other byte is still consumed.
		if (b != null && (b == (byte) 0x04 || b == (byte) 0x06 || b == (byte) 0x15)) {
			ret.error = false;
			ret.complete = true;
			ret.data = b;
		}

		return ret;
	}

	@Override
	public PinPadDriverReadResult<Byte> readSyn(int timeInMiliseconds) {
		PinPadDriverReadResult<Byte> ret = new PinPadDriverReadResult<Byte>();
		ret.error = true;
		ret.complete = false;
		ret.data = null;

		// Polls only when nothing is buffered. A time of -1 or 0 makes a single pass. On timeout
		// the result has error false and complete false.
		if (ppCompResult.length() == 0) {
			long tini = System.currentTimeMillis();

			do {
				StringBuffer notifyBuffer = new StringBuffer();

				// Si hay notificaciones pendientes, atendemos estas primero.
				boolean pending_values = false;

				// Queued notifications are served before the command status, one NTM frame per
				// read.
				synchronized (notifyQueue) {
					if (!notifyQueue.isEmpty()) {
						notifyBuffer.setLength(0);
						notifyBuffer.append(notifyQueue.remove());
						pending_values = true;
					}
				}

				CmdResult lr = null;

				if (!pending_values) {
					// comprobar estado
					lr = checkBlockingCmd(ppCompCmd, notifyBuffer);
				} else {
					// cada notificacion se atiende una a una.
					lr = new CmdResult(StCode.PP_NOTIFY, notifyBuffer, true);
				}

				ret.error = false;

				if (lr.getPpStatus() == StCode.PP_PROCESSING) {
					ret.complete = false;
				} else {
					// Polled replies carry no leading ACK.
					if (lr.getPpStatus() == StCode.PP_NOTIFY) {
						// fue una notificacion, enviamos puro "NTM," + notify
						// texto.
						ppCompResult.setResult("NTM", StCode.ST_OK, lr.getPpOutput(), false);
						ret.complete = true;
						break;
					}
					// Return result
					ppCompResult.setResult(ppCompCmd, lr.getPpStatus(), lr.getPpOutput(), false);
					ret.complete = true;
					break;
				}
			} while (timeInMiliseconds != -1 && (System.currentTimeMillis() - tini < timeInMiliseconds));
		}

		// check SYN byte
		Byte b = ppCompResult.readFirst();

		if (b != null && b == (byte) 0x16) {
			ret.error = false;
			ret.complete = true;
			ret.data = b;
		}

		return ret;
	}

	@Override
	public PinPadDriverReadResult<byte[]> readData(int timeInMiliseconds) {
		PinPadDriverReadResult<byte[]> ret = new PinPadDriverReadResult<byte[]>();
		ret.error = false;
		ret.complete = false;
		ret.data = null;

		if (ppCompResult.length() == 0)
			throw new Error("Invalid PIN pad response length");

		// Retroceder al 0x16 ya leido para devolver el paquete completo.
		ret.complete = ppCompResult.rewind(1);
		// readSyn() has already consumed the SYN byte. Stepping back one byte returns the whole
		// frame from SYN through the CRC.
		ret.error = !ret.complete;

		if (ret.complete)
			ret.data = ppCompResult.read();

		return ret;
	}

	/**
	 * CR, LF and TAB become spaces and non-ASCII characters become "_". The text is cut to 32
	 * characters and queued for readSyn().
	 */
	private void forceNotify(String forceNotifyMessage) {
		// remove invalid chars.
        String clean = forceNotifyMessage.replace((char) 0x0D, ' ');
        clean = clean.replace((char) 0x0A, ' ');
        clean = clean.replace((char) 0x09, ' ');
        clean = clean.trim();
        clean = clean.replaceAll("[^\\p{ASCII}]", "_");

        // limit to 32 chars
        if (clean.length() > 32)
            clean = clean.substring(0, 32);

        // add notification to send
        synchronized (notifyQueue) {
            notifyQueue.add(clean);
        }
    }
}
