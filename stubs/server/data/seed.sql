-- Seed data of the stand-in for the app's backend (stubs/server). {base} = http://host:port of the server.
-- Languages: 0 EN, 1 ES (CoreIdiomas). The user is tester / secret123.
INSERT INTO FUENTES VALUES (1, 'InkHarbor', 0, '{base}/web/source/1', '{base}/img/source.png'),
  (2, 'LectorSur', 1, '{base}/web/source/2', '{base}/img/source.png'),
  (3, 'PanelWorks', 0, '{base}/web/source/3', '{base}/img/source.png');
INSERT INTO MANGAS (ID, TITULO, IMG, VOTOS, PUNTUACION, LECTURAS, FECHA, AUTOR, NOMBREAUTOR, CABECERA1, CABECERA2, IDIOMA,
  SINOPSIS, LICENCIADOR, LICENCIAWEB, ACTION, ADVENTURE, FANTASY, SHOUNEN, ROMANCE, COMEDY, SCHOOL_LIFE, SHOUJO,
  DRAMA, SEINEN, MYSTERY, MATURE, HORROR, SUPERNATURAL) VALUES
 (1, 'Blue Horizon', '{base}/img/cover1.png', 10, 45, 500, '2024-01-10 10:00:00', 1, 'Aki Tanaka', '{base}/img/head1.png', '{base}/img/head2.png', 0,
  'A young pilot crosses the sky sea to find her lost brother.', NULL, NULL, 1,1,1,1, 0,0,0,0, 0,0,0, 0,0,0),
 (2, 'Cherry Days', '{base}/img/cover2.png', 4, 14, 300, '2024-01-12 10:00:00', 2, 'Mei Sato', '{base}/img/head2.png', '{base}/img/head3.png', 0,
  'Two rivals share one classroom and one secret.', NULL, NULL, 0,0,0,0, 1,1,1,1, 0,0,0, 0,0,0),
 (3, 'Iron Verdict', '{base}/img/cover3.png', 6, 27, 800, '2024-01-05 10:00:00', 3, 'Ken Mori', '{base}/img/head3.png', '{base}/img/head4.png', 0,
  'A judge hunts the killer his court set free.', NULL, NULL, 1,0,0,0, 0,0,0,0, 1,1,1, 0,0,0),
 (4, 'Night Garden', '{base}/img/cover4.png', 3, 12, 200, '2024-01-08 10:00:00', 4, 'Rin Kato', '{base}/img/head4.png', '{base}/img/head5.png', 0,
  'Flowers bloom only where someone has vanished.', NULL, NULL, 0,0,0,0, 0,0,0,0, 1,0,0, 1,1,1),
 (5, 'Estrella Roja', '{base}/img/cover5.png', 0, 0, 100, '2024-01-14 10:00:00', 1, 'Aki Tanaka', '{base}/img/head5.png', '{base}/img/head6.png', 1,
  'Una guerrera busca la estrella que cayo en su aldea.', NULL, NULL, 1,1,1,1, 0,0,0,0, 0,0,0, 0,0,0),
 (6, 'Licensed Saga', '{base}/img/cover6.png', 2, 9, 50, '2024-01-01 10:00:00', 5, 'Yui Ono', '{base}/img/head6.png', '{base}/img/head1.png', 0,
  'A saga now published by a licensed publisher.', 'Example Press', '{base}/web/licensed/6', 0,1,0,0, 0,0,0,0, 1,0,0, 0,0,0);
INSERT INTO MANGADATA VALUES (101, 1, 1, 0, '{base}/web/manga/101'), (102, 1, 2, 1, '{base}/web/manga/102'),
  (103, 2, 1, 0, '{base}/web/manga/103'), (104, 2, 3, 0, '{base}/web/manga/104'), (105, 3, 3, 0, '{base}/web/manga/105'),
  (106, 4, 1, 0, '{base}/web/manga/106'), (107, 5, 2, 1, '{base}/web/manga/107'), (108, 6, 1, 0, '{base}/web/manga/108'),
  (109, 3, 2, 1, '{base}/web/manga/109');
INSERT INTO CAPITULOS (ID, MANGADATAID, CAPITULO, TITULO, WEB, ESTADO, PAGES, FECHA) VALUES
 (1001, 101, 1, 'Takeoff', '{base}/web/chapter/1001', 'A', 3, '2024-01-01 09:00:00'),
 (1002, 101, 2, '', '{base}/web/chapter/1002', 'A', 4, '2024-01-05 09:00:00'),
 (1003, 101, 3, 'Removed', '{base}/web/chapter/1003', 'B', 3, '2024-01-06 09:00:00'),
 (1004, 102, 1, 'Despegue', '{base}/web/chapter/1004', 'A', 3, '2024-01-02 09:00:00'),
 (1005, 102, 2, 'Tormenta', '{base}/web/chapter/1005', 'A', 3, '2024-01-07 09:00:00'),
 (1006, 103, 1, 'First Day', '{base}/web/chapter/1006', 'A', 3, '2024-01-03 09:00:00'),
 (1007, 103, 2, 'Rain', '{base}/web/chapter/1007', 'A', 4, '2024-01-09 09:00:00'),
 (1008, 104, 1, 'First Day', '{base}/web/chapter/1008', 'A', 3, '2024-01-03 10:00:00'),
 (1009, 104, 1.5, 'Extra', '{base}/web/chapter/1009', 'A', 3, '2024-01-04 10:00:00'),
 (1010, 105, 1, 'The Case', '{base}/web/chapter/1010', 'A', 4, '2024-01-02 11:00:00'),
 (1011, 105, 2, 'The Witness', '{base}/web/chapter/1011', 'A', 3, '2024-01-11 11:00:00'),
 (1012, 106, 1, 'Seed', '{base}/web/chapter/1012', 'A', 3, '2024-01-04 12:00:00'),
 (1013, 106, 2, 'Root', '{base}/web/chapter/1013', 'A', 3, '2024-01-08 12:00:00'),
 (1014, 107, 1, 'La caida', '{base}/web/chapter/1014', 'A', 3, '2024-01-10 13:00:00'),
 (1015, 107, 2, 'El viaje', '{base}/web/chapter/1015', 'A', 4, '2024-01-13 13:00:00'),
 (1016, 108, 1, 'Prologue', '{base}/web/chapter/1016', 'A', 3, '2023-12-01 13:00:00'),
 (1017, 108, 2, 'Departure', '{base}/web/chapter/1017', 'A', 3, '2023-12-15 13:00:00'),
 (1018, 109, 1, 'El caso', '{base}/web/chapter/1018', 'A', 3, '2024-01-06 14:00:00'),
 (1019, 109, 2, 'El testigo', '{base}/web/chapter/1019', 'A', 3, '2024-01-12 14:00:00');
INSERT INTO USUARIOS (ID, USERNAME, EMAIL, PASSWORD, ACTIVO, TIPO, REPUTACION, AVATAR, FIRMA, CUMPLE, VER_EMAIL) VALUES
 (1, 'tester', 'tester@example.com', 'secret123', 1, '0', 12, 'img/avatar.png', 'Reading every night.', '15-03-1990', 1);
INSERT INTO FAVORITOS VALUES (1, 3);
INSERT INTO COMENTARIOS (ID, USER_ID, MANGAID, ID_ORIGEN, COMENTARIO, FECHA) VALUES
 (1, 1, 1, -1, 'The first chapter is a great start.', '2024-01-10 12:00:00'),
 (2, 1, 1, 1, 'Agreed, the second one is even better.', '2024-01-11 12:00:00'),
 (3, 1, 3, -1, 'The ending of chapter two surprised me.', '2024-01-12 12:00:00');
INSERT INTO LIKES VALUES (1, 1, 'like');
INSERT INTO NOTICIAS (ID, TITULO, SUBTITULO, IMAGEN, LINK, TEXTO, FECHA) VALUES
 (1, 'Welcome', 'The reader is ready', '{base}/img/head1.png', '{base}/news/1', 'Welcome to the reader.', '2024-01-15 08:00:00'),
 (2, 'New sources', 'LectorSur joins', '{base}/img/head2.png', '{base}/news/2', 'A Spanish source was added.', '2024-01-09 08:00:00');
INSERT INTO CABECERAS (ID, TITULO, SUBTITULO, IMAGEN, LINK) VALUES
 (1, 'Blue Horizon', 'Chapter 2 is out', '{base}/img/head1.png', '{base}/news/1'),
 (2, 'Iron Verdict', 'The case goes on', '{base}/img/head3.png', '{base}/news/2');
INSERT INTO RSS (ID, FECHA, IDIOMA, LINK) VALUES (1, '20240115', 'en', '{base}/news/1'),
 (2, '20240115', 'es', '{base}/news/2'), (3, '20240101', 'en', '{base}/news/1');
INSERT INTO TEXTOS VALUES ('country', 'US'), ('notificaciones.txt', '0'), ('MangaOtaku_Android_Version.txt', '0'),
 ('add_network_android2.txt', '0'), ('add_network_android_veces2.txt', '3'), ('stupidVarible2.txt', '1'),
 ('clearAndroidCache.txt', '0'), ('mantenimiento.txt', ''), ('mantenimiento_en.txt', ''), ('mantenimiento_es.txt', '');
ALTER TABLE MANGAS ALTER COLUMN ID RESTART WITH 100;
ALTER TABLE MANGADATA ALTER COLUMN ID RESTART WITH 200;
ALTER TABLE CAPITULOS ALTER COLUMN ID RESTART WITH 2000;
ALTER TABLE USUARIOS ALTER COLUMN ID RESTART WITH 10;
ALTER TABLE COMENTARIOS ALTER COLUMN ID RESTART WITH 10;
ALTER TABLE NOTICIAS ALTER COLUMN ID RESTART WITH 10;
ALTER TABLE CABECERAS ALTER COLUMN ID RESTART WITH 10;
ALTER TABLE RSS ALTER COLUMN ID RESTART WITH 10;
