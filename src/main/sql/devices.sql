-- Chip database: the build turns this text into res/raw/devices_db (SQLite, user_version 2).
-- vendors: yy short name, zz full name, wtf image code (smd<N>, logo<N>, http<N>, desc<N>).
-- devices: aa vendor, bb chip type (R.array.chip_types_idx), cc category (SelectionMode
-- ordinal), dd name, ee package, ff variant, gg/hh/ii bank sizes, jj/mm/nn/oo config words
-- (jj low byte = ChipConfig scheme), kk read block, ll write block or config size, pp lock
-- bytes, qq chip ID (LE), rr ID length, ss application id, tt/uu ZIF/ICSP placement codes,
-- vv package kind (0 = fits the ZIF socket), ww feature mask (bit i = ztc.b(i)), xx list level.
-- ww bit 13 (the lock-byte target) is set only where the scheme has lock bytes (CNF81, CNF86, CNF8C).
PRAGMA user_version = 2;
CREATE TABLE vendors (_id INTEGER PRIMARY KEY, yy TEXT, zz TEXT, wtf INTEGER);
CREATE TABLE devices (_id INTEGER PRIMARY KEY, aa INTEGER, bb INTEGER, cc INTEGER, dd TEXT,
  ee TEXT, ff INTEGER, gg INTEGER, hh INTEGER, ii INTEGER, jj INTEGER, mm INTEGER, nn INTEGER,
  oo INTEGER, kk INTEGER, ll INTEGER, pp INTEGER, qq INTEGER, rr INTEGER, ss INTEGER,
  tt INTEGER, uu INTEGER, vv INTEGER, ww INTEGER, xx INTEGER);

INSERT INTO vendors VALUES (1, 'Atmel', 'Atmel Corporation', 1);
INSERT INTO vendors VALUES (2, 'Microchip', 'Microchip Technology', 2);
INSERT INTO vendors VALUES (3, 'Winbond', 'Winbond Electronics', 3);
INSERT INTO vendors VALUES (4, 'Lattice', 'Lattice Semiconductor', 4);
INSERT INTO vendors VALUES (5, 'TI', 'Texas Instruments', 235);
INSERT INTO vendors VALUES (6, 'Renesas', 'Renesas Electronics', 234);
INSERT INTO vendors VALUES (7, 'ST', 'STMicroelectronics', 5);
INSERT INTO vendors VALUES (8, 'SST', 'Silicon Storage Technology', 6);
INSERT INTO vendors VALUES (9, 'SyncMOS', 'SyncMOS Technologies', 7);
INSERT INTO vendors VALUES (10, 'AMD', 'Advanced Micro Devices', 8);
INSERT INTO vendors VALUES (11, 'Dallas', 'Dallas Semiconductor', 9);

-- _id aa bb cc dd ee ff gg hh ii jj mm nn oo kk ll pp qq rr ss tt uu vv ww xx
INSERT INTO devices VALUES (1, 1, 0x01, 1, 'AT24C02', 'DIP8', 0, 256, 0, 0, 0, 0, 0, 0, 64, 8, 0, 0, 0, 0, 8, 0, 0, 0x0000001A, 0);
INSERT INTO devices VALUES (2, 3, 0x05, 1, 'W25Q32', 'SOIC8', 0, 4194304, 768, 0, 0x91, 0, 0, 0, 256, 256, 0, 0x1640EF, 3, 0, 8, 0, 1, 0x0000421E, 1); -- hh: the three 256-byte security registers (OTP bank)
INSERT INTO devices VALUES (3, 1, 0x31, 1, 'AT28C64', 'DIP28', 0, 8192, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0, 0, 0, 28, 0, 0, 0x00000012, 0);
INSERT INTO devices VALUES (4, 2, 0x63, 2, 'PIC16F628A', 'DIP18', 0, 4096, 128, 0, 0x83, 0, 0, 1, 64, 32, 0, 0x1060, 2, 0, 18, 1, 0, 0x8008C00C, 0); -- oo: 14-bit model 1
INSERT INTO devices VALUES (5, 1, 0x88, 2, 'AT89C2051', 'DIP20', 0, 2048, 0, 0, 0x88, 0, 0, 0, 64, 64, 0, 0x211E, 2, 0, 20, 0, 0, 0x0000011C, 0);
INSERT INTO devices VALUES (6, 4, 0xE0, 3, 'GAL16V8', 'DIP20', 0, 2194, 0, 0, 0x07, 0x0040, 0, 0, 64, 64, 0, 0, 0, 0, 20, 0, 0, 0x40000008, 0); -- mm: VPP code 40h
INSERT INTO devices VALUES (7, 5, 0, 4, '74HC00', 'DIP14', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0x00000000, 0);
INSERT INTO devices VALUES (8, 6, 0xD0, 5, '6116', 'DIP24', 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0x00000000, 0);
INSERT INTO devices VALUES (9, 5, 0, 4, 'CD4011B', 'DIP14', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0x00000000, 0);
INSERT INTO devices VALUES (10, 6, 0xD1, 5, 'HM62256B', 'DIP28', 0, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0x00000000, 0);
INSERT INTO devices VALUES (11, 11, 0xD1, 5, 'DS1230Y', 'DIP28', 0, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0x00000000, 0);
INSERT INTO devices VALUES (12, 11, 0x31, 1, 'DS1225Y', 'DIP28', 0, 8192, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0, 0, 0, 28, 0, 0, 0x00000012, 0);
INSERT INTO devices VALUES (13, 7, 0x31, 1, 'M27C256B', 'DIP28', 0, 32768, 0, 0, 0x06, 0x2240, 0, 100, 64, 64, 0, 0x8D20, 2, 0, 28, 0, 0, 0x00000016, 0); -- mm/oo: VPP, VDD/VCC codes and 100 ms delay
INSERT INTO devices VALUES (14, 1, 0x32, 1, 'AT27C512R', 'DIP28', 0, 65536, 0, 0, 0x06, 0x2240, 0, 100, 64, 64, 0, 0xD1E, 2, 0, 28, 0, 0, 0x00000016, 0); -- mm/oo as M27C256B
INSERT INTO devices VALUES (15, 3, 0x32, 1, 'W27C512', 'DIP28', 0, 65536, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0, 0, 0, 28, 0, 0, 0x0000001A, 0);
INSERT INTO devices VALUES (16, 10, 0x3C, 1, 'Am29F040B', 'DIP32', 0, 524288, 0, 0, 0x02, 0, 0, 4, 256, 256, 0, 0xA401, 2, 0, 32, 0, 0, 0x0000001E, 0); -- oo: sector map 4 = 8 x 64K
INSERT INTO devices VALUES (17, 1, 0x3E, 1, 'AT49F002T', 'DIP32', 0, 262144, 0, 0, 0x03, 0, 0, 12, 256, 256, 0, 0x81F, 2, 0, 32, 0, 0, 0x0000001E, 0); -- oo: map 12 = boot block at 3C000h
INSERT INTO devices VALUES (18, 10, 0x3F, 1, 'Am29F002BT', 'DIP32', 0, 262144, 0, 0, 0x04, 0, 0, 7, 256, 256, 0, 0xB001, 2, 0, 32, 0, 0, 0x0000001E, 0); -- oo: map 7 = 64/64/64/32/8/8/16K
INSERT INTO devices VALUES (19, 8, 0x52, 1, 'SST49LF002A', 'PLCC32', 0, 262144, 0, 0, 0x08, 0, 0, 0, 256, 256, 0, 0x57BF, 2, 0, 32, 0, 1, 0x0000001E, 0); -- CNF08 hole = low 128K of the window
INSERT INTO devices VALUES (20, 7, 0x01, 1, 'M24LR64-R', 'SOIC8', 0, 8192, 0, 64, 0x09, 0, 0, 0, 64, 4, 0, 0, 0, 0, 8, 0, 1, 0x00001012, 0); -- ii: 64 sector security bytes
INSERT INTO devices VALUES (21, 7, 0x02, 1, 'M93S46', 'DIP8', 0, 128, 0, 0, 0x05, 0, 0, 0, 64, 2, 0, 0, 0, 0, 8, 0, 0, 0x0000000A, 0);
INSERT INTO devices VALUES (22, 2, 0x03, 1, '25LC640A', 'DIP8', 0, 8192, 0, 0, 0x8B, 0, 0, 0, 64, 32, 0, 0, 0, 1, 8, 0, 0, 0x00004212, 0); -- ss: status mask 1 = WPEN BP1 BP0
INSERT INTO devices VALUES (23, 7, 0x05, 1, 'M25P16', 'SOIC8', 0, 2097152, 0, 0, 0x8B, 0, 0, 0, 256, 256, 0, 0x152020, 3, 2, 8, 0, 1, 0x0000421E, 1); -- ss: status mask 2 = SRWD BP2-BP0
INSERT INTO devices VALUES (24, 3, 0x05, 1, 'W25Q16DV', 'SOIC8', 0, 2097152, 0, 0, 0x90, 0, 0, 0, 256, 256, 0, 0x1540EF, 3, 2, 8, 0, 1, 0x0000421E, 1); -- ss: status-2 mask 2 = CMP LB3-LB1 QE SRP1
INSERT INTO devices VALUES (25, 3, 0x05, 1, 'W25Q64FV', 'SOIC16', 0, 8388608, 0, 0, 0x91, 0, 0, 0, 256, 256, 0, 0x1740EF, 3, 0, 16, 0, 1, 0x0000421E, 2);
INSERT INTO devices VALUES (26, 1, 0x04, 1, 'AT45DB041D', 'SOIC8', 0, 540672, 0, 128, 0x8F, 0, 0, 0, 264, 264, 0, 0x241F, 3, 4, 8, 0, 1, 0x0002501C, 0); -- ss: variant 4 = 8 sectors, 264-byte pages
INSERT INTO devices VALUES (27, 1, 0xE2, 3, 'ATF22V10C', 'DIP24', 0, 5892, 0, 0, 0x07, 0x0050, 0, 0, 64, 64, 0, 0, 0, 0, 24, 0, 0, 0x40000008, 0); -- mm: VPP code 50h
INSERT INTO devices VALUES (28, 1, 0x68, 2, 'ATmega8', 'DIP28', 0, 8192, 512, 0, 0x81, 0, 0, 1, 64, 64, 0, 0x7931E, 3, 0, 28, 1, 0, 0x0008611C, 0); -- oo: AVR variant 1 = 2 fuse bytes, 4 calibration bytes
INSERT INTO devices VALUES (29, 1, 0x68, 2, 'ATmega328P', 'DIP28', 0, 32768, 1024, 0, 0x81, 0, 0, 6, 128, 128, 0, 0xF951E, 3, 0, 28, 1, 0, 0x0008611C, 0); -- oo: variant 6 = 3 fuse bytes, 1 calibration byte
INSERT INTO devices VALUES (30, 1, 0x68, 2, 'AT90S2313', 'DIP20', 0, 2048, 128, 0, 0x86, 0, 0, 0, 64, 64, 0, 0x1911E, 3, 0, 20, 1, 0, 0x0008610C, 0);
INSERT INTO devices VALUES (31, 1, 0x69, 2, 'ATtiny11', 'DIP8', 0, 1024, 0, 0, 0x86, 0, 0, 4, 64, 64, 0, 0x4901E, 3, 0, 8, 0, 0, 0x0000600C, 0); -- oo: variant 4 = 5 fuse bits
INSERT INTO devices VALUES (32, 1, 0x6A, 2, 'AT89S52', 'DIP40', 2, 8192, 0, 0, 0x87, 0, 0, 0, 256, 256, 0, 0x6521E, 3, 0, 40, 1, 0, 0x0008011C, 0); -- ff: variant 2 = lock bits only
INSERT INTO devices VALUES (33, 1, 0x84, 2, 'AT89S8253', 'DIP40', 4, 12288, 2048, 0, 0x87, 0, 0, 0, 64, 64, 0, 0, 0, 0, 40, 1, 0, 0x00084118, 0); -- ff: variant 4 = lock bits and user fuses
INSERT INTO devices VALUES (34, 8, 0x86, 2, 'SST89E516RD', 'DIP40', 0, 65536, 8192, 0, 0x89, 0x0200, 0, 0, 128, 128, 0, 0, 0, 0, 40, 0, 0, 0x00004008, 0); -- mm high byte: variant 2
INSERT INTO devices VALUES (35, 3, 0x89, 2, 'W78E052D', 'DIP40', 0, 8192, 0, 0, 0x8A, 0, 0, 0, 64, 64, 0, 0, 0, 0, 40, 0, 0, 0x00004018, 0);
INSERT INTO devices VALUES (36, 9, 0x87, 2, 'SM8952A', 'DIP40', 0, 8192, 0, 0, 0x8C, 0, 0, 0, 64, 64, 0, 0, 0, 0, 40, 0, 0, 0x00002118, 0);
INSERT INTO devices VALUES (37, 9, 0x87, 2, 'SM5964', 'DIP40', 0, 65536, 0, 0, 0x8D, 0, 0, 0, 128, 128, 0, 0, 0, 0, 40, 0, 0, 0x00004018, 0);
INSERT INTO devices VALUES (38, 9, 0x6B, 2, 'SM59R16A2', 'DIP40', 0, 65536, 0, 0, 0x8E, 0, 0, 0, 128, 128, 0, 0, 0, 14, 40, 0, 0, 0x00014018, 0); -- ss 14: the hidden ISP area is the 4K page E000h-EFFFh
INSERT INTO devices VALUES (39, 2, 0x63, 2, 'PIC16F917', 'DIP40', 0, 16384, 256, 0, 0x83, 0, 0, 2, 64, 32, 0, 0x1380, 2, 0, 40, 1, 0, 0x8008C00C, 0); -- oo: model 2 = calibration words 2008h/2009h
INSERT INTO devices VALUES (40, 2, 0x63, 2, 'PIC16F88', 'DIP18', 0, 8192, 256, 0, 0x83, 0, 0, 9, 64, 32, 0, 0x760, 2, 0, 18, 1, 0, 0x8008C00C, 0); -- oo: model 9 = two config words
INSERT INTO devices VALUES (41, 2, 0x63, 2, 'PIC12F675', 'DIP8', 0, 2048, 128, 0, 0x83, 0, 0, 1, 64, 32, 0, 0xFC0, 2, 0, 8, 1, 0, 0x8008C00C, 0);
INSERT INTO devices VALUES (42, 2, 0x65, 2, 'PIC10F200', 'DIP8', 32, 512, 0, 0, 0x84, 0, 0, 3, 64, 32, 0, 0, 0, 0, 8, 1, 0, 0x8008C008, 0); -- ff 20h: calibration word after the code; oo: model 3 = OSCCAL reset word and backup
INSERT INTO devices VALUES (43, 2, 0x65, 2, 'PIC16F54', 'DIP18', 0, 1024, 0, 0, 0x84, 0, 0, 2, 64, 32, 0, 0, 0, 0, 18, 1, 0, 0x8008C008, 0); -- oo: model 2 = 4-bit config word
INSERT INTO devices VALUES (44, 2, 0x66, 2, 'PIC12C508A', 'DIP8', 0, 1024, 0, 0, 0x84, 0, 0, 5, 64, 32, 0, 0, 0, 0, 8, 0, 0, 0x8000C000, 0); -- oo: model 5 = OSCCAL reset word only
INSERT INTO devices VALUES (45, 2, 0x64, 2, 'PIC18F4550', 'DIP40', 0, 32768, 256, 0, 0x82, 0, 0, 0x12, 64, 64, 0, 0x1200, 2, 0, 40, 1, 0, 0x8008C00C, 0); -- oo: PIC ID byte 12h
INSERT INTO devices VALUES (46, 2, 0x62, 2, 'PIC18F46J50', 'TQFP44', 0, 65536, 0, 0, 0x85, 0, 0, 0, 64, 64, 0, 0x4CA0, 2, 0, 0, 1, 1, 0x800CC00C, 0);
