-- Chip database: the build turns this text into res/raw/devices_db (SQLite, user_version 2).
-- vendors: yy short name, zz full name, wtf image code (smd<N>, logo<N>, http<N>, desc<N>).
-- devices: aa vendor, bb chip type (R.array.chip_types_idx), cc category (SelectionMode
-- ordinal), dd name, ee package, ff variant, gg/hh/ii bank sizes, jj/mm/nn/oo config words
-- (jj low byte = ChipConfig scheme), kk read block, ll write block or config size, pp lock
-- bytes, qq chip ID (LE), rr ID length, ss application id, tt/uu ZIF/ICSP placement codes,
-- vv package kind (0 = fits the ZIF socket), ww feature mask (bit i = ztc.b(i)), xx list level.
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

-- _id aa bb cc dd ee ff gg hh ii jj mm nn oo kk ll pp qq rr ss tt uu vv ww xx
INSERT INTO devices VALUES (1, 1, 1, 1, 'AT24C02', 'DIP8', 0, 256, 0, 0, 0, 0, 0, 0, 64, 8, 0, 0, 0, 0, 8, 0, 0, 0x00000018, 1);
INSERT INTO devices VALUES (2, 3, 3, 1, 'W25Q32', 'SOIC8', 0, 4194304, 0, 0, 0, 0, 0, 0, 256, 256, 0, 0x1640EF, 3, 0, 8, 0, 1, 0x00000018, 1);
INSERT INTO devices VALUES (3, 1, 49, 1, 'AT28C64', 'DIP28', 0, 8192, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0, 0, 0, 28, 0, 0, 0x00000010, 1);
INSERT INTO devices VALUES (4, 2, 99, 2, 'PIC16F628A', 'DIP18', 0, 4096, 128, 0, 0, 0, 0, 0, 64, 32, 0, 0x1060, 2, 0, 18, 1, 0, 0x8008F000, 1);
INSERT INTO devices VALUES (5, 1, 132, 2, 'AT89C2051', 'DIP20', 0, 2048, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0x21E, 2, 0, 20, 0, 0, 0x00000018, 1);
INSERT INTO devices VALUES (6, 4, 224, 3, 'GAL16V8', 'DIP20', 0, 279, 0, 0, 0, 0, 0, 0, 64, 64, 0, 0, 0, 0, 20, 0, 0, 0x00000008, 1);
INSERT INTO devices VALUES (7, 5, 0, 4, '74HC00', 'DIP14', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 1);
INSERT INTO devices VALUES (8, 6, 208, 5, '6116', 'DIP24', 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0, 1);
